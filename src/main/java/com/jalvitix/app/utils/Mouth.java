/*
 * Groups mouth drawables into sad, happy and surprise sets. It picks one at random via
 * Utils.getRandomElement, either from a single set or from two sets joined with Utils.concatenate.
 */
package com.jalvitix.app.utils;

import com.jalvitix.app.R;

public enum Mouth {

    SAD(R.drawable.mouth_dissapointed,
            R.drawable.mouth_sad,
            R.drawable.mouth_sorry,
            R.drawable.mouth_neutral,
            R.drawable.mouth_neutral_large,
            R.drawable.mouth_confused),
    HAPPY(R.drawable.mouth_smile,
            R.drawable.mouth_happy,
            R.drawable.mouth_more_happy,
            R.drawable.mouth_smile_wink),
    SURPRISE(R.drawable.mouth_surprised,
            R.drawable.mouth_more_surprised);

    /**
     * The varargs array is stored as given, and getIcons returns this same array, so writing to it
     * changes the set.
     */
    int[] icons; // icons for each mouth

    Mouth(int... icons) {
        this.icons = icons;
    }

    public static int getRandomHappyRes() {
        return Utils.getRandomElement(Mouth.HAPPY.getIcons());
    }

    public static int getRandomSadSurpriseRes() {
        // Draws from eight drawables: the six sad ones followed by the two surprise ones.
        return Utils.getRandomElement(Utils.concatenate(Mouth.SAD.getIcons(), Mouth.SURPRISE.getIcons()));
    }

    public static int getRandomHappySurpriseRes() {
        return Utils.getRandomElement(Utils.concatenate(Mouth.HAPPY.getIcons(), Mouth.SURPRISE.getIcons()));
    }

    public int[] getIcons() {
        return icons;
    }
}
