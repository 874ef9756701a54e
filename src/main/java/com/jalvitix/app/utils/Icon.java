/*
 * Maps each selectable icon name to its drawable resource id. Callers turn a name back into its
 * constant with findByName, which ignores letter case, and then read the drawable id from the res
 * field. Lookup is by constant name, never by position.
 */
package com.jalvitix.app.utils;

import com.jalvitix.app.R;

import java.io.Serializable;
import java.util.Locale;

/**
 * Lookups match constant names, so renaming a constant breaks lookups of its old name. Declaration
 * order sets the order of values(), which findByName scans from the top.
 */
public enum Icon implements Serializable {
    FILE_DOCUMENT(R.drawable.file_document),
    LIGHTBULB_ON(R.drawable.lightbulb_on),
    BULLSEYE_ARROW(R.drawable.bullseye_arrow),
    CASH_MULTIPLE(R.drawable.cash_multiple),
    WALLET(R.drawable.wallet),
    CART(R.drawable.cart),
    BOOK_OPEN_PAGE_VARIANT(R.drawable.book_open_page_variant),
    PEN(R.drawable.pen),
    FEATHER(R.drawable.feather),
    CARDS_HEART(R.drawable.cards_heart),
    FORMAT_QUOTE_CLOSE(R.drawable.format_quote_close),
    FORMAT_LIST_BULLETED(R.drawable.format_list_bulleted),
    BOOK(R.drawable.book),
    BRIEFCASE(R.drawable.briefcase),
    SCHOOL(R.drawable.school),
    CHEF_HAT(R.drawable.chef_hat),
    SILVERWARE_FORK_KNIFE(R.drawable.silverware_fork_knife),
    FOOD(R.drawable.food),
    FOOD_APPLE(R.drawable.food_apple),
    HEART_PULSE(R.drawable.heart_pulse),
    DUMBBELL(R.drawable.dumbbell),
    RUN(R.drawable.run),
    HUMAN_HANDSUP(R.drawable.human_handsup),
    BIKE(R.drawable.bike),
    CAR(R.drawable.car),
    TRAIN(R.drawable.train),
    FERRY(R.drawable.ferry),
    AIRPLANE(R.drawable.airplane),
    EARTH(R.drawable.earth),
    HOTEL(R.drawable.hotel),
    CITY_VARIANT(R.drawable.city_variant),
    BEACH(R.drawable.beach),
    BANK(R.drawable.bank),
    TICKET_CONFIRMATION(R.drawable.ticket_confirmation),
    CARDS(R.drawable.cards),
    EMAIL(R.drawable.email),
    MUSIC_NOTE(R.drawable.music_note),
    GUITAR_ACOUSTIC(R.drawable.guitar_acoustic),
    PIANO(R.drawable.piano),
    HEADPHONES(R.drawable.headphones),
    GAMEPAD_VARIANT(R.drawable.gamepad_variant),
    TELEVISION_CLASSIC(R.drawable.television_classic),
    BRAIN(R.drawable.brain),
    CALCULATOR_VARIANT(R.drawable.calculator_variant),
    FLASK_OUTLINE(R.drawable.flask_outline),
    ATOM(R.drawable.atom),
    MAP(R.drawable.map),
    FLAG_VARIANT(R.drawable.flag_variant),
    CALENDAR(R.drawable.calendar),
    CAKE_VARIANT(R.drawable.cake_variant),
    GIFT(R.drawable.gift),
    PAW(R.drawable.paw),
    TSHIRT_CREW(R.drawable.tshirt_crew),
    STAR(R.drawable.star),
    PHONE(R.drawable.phone),
    CELLPHONE(R.drawable.cellphone),
    LAPTOP(R.drawable.laptop),
    ACCOUNT(R.drawable.account),
    HOME(R.drawable.home),
    MAP_MARKER(R.drawable.map_marker),
    LINK(R.drawable.link),
    CLOCK_OUTLINE(R.drawable.clock_outline),
    WRENCH(R.drawable.wrench),
    SOCCER(R.drawable.soccer),
    BASKETBALL(R.drawable.basketball),
    TENNIS(R.drawable.tennis),
    ;

    /**
     * The drawable resource id. It is package-private and has no getter, so only code in
     * com.jalvitix.app.utils reads it directly.
     */
    int res;

    Icon(int res) {
        this.res = res;
    }

    /**
     * Case-insensitive: "file_document" and "File_Document" both return FILE_DOCUMENT. Lowercasing
     * with Locale.US keeps device locales with different case rules, such as Turkish dotted and
     * dotless i, from changing the result. Returns null when nothing matches, and name must not be
     * null.
     */
    public static Icon findByName(String name) {
        for (Icon icon : Icon.values()) {
            if (icon.name().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
                return icon;
            }
        }
        return null;
    }
}
