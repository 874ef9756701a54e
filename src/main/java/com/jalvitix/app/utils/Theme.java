/*
 * Maps each selectable theme to five Android resource IDs (the dark and normal primary colours,
 * the app style, the full-screen dialog style and the date picker style) and works out which theme
 * is in force from a per-user shared-preference entry. Most dark constants copy their resources
 * from the light constant named in their constructor, so they differ from it only by the "_DARK"
 * suffix that isDark() tests; THEME_DEFAULT_DARK is the exception, with resources of its own.
 * getTheme() rereads the stored name on every call and falls back to THEME_DEFAULT when the name
 * is unknown or the theme is locked.
 */
package com.jalvitix.app.utils;

import com.jalvitix.app.R;

public enum Theme {

    THEME_RED(
    		R.color.themeRedColorPrimaryDark,
    		R.color.themeRedColorPrimary,
    		R.style.AppThemeRed,
    		R.style.FullDialogThemeRed,
    		R.style.DarkDatePickerThemeRed
    ),
    /**
     * Copy-constructed constants take THEME_RED's resources at class initialisation. Enum
     * constants are built in declaration order, so the referenced constant must be declared above;
     * otherwise its getters would be called on null.
     */
    THEME_RED_DARK(THEME_RED),

    THEME_PINK(
    		R.color.themePinkColorPrimaryDark,
    		R.color.themePinkColorPrimary,
    		R.style.AppThemePink,
    		R.style.FullDialogThemePink,
    		R.style.DarkDatePickerThemePink
    ),
    THEME_PINK_DARK(THEME_PINK),

    THEME_MAGENTA(
    		R.color.themeMagentaColorPrimaryDark,
    		R.color.themeMagentaColorPrimary,
    		R.style.AppThemeMagenta,
    		R.style.FullDialogThemeMagenta,
    		R.style.DarkDatePickerThemeMagenta
    ),
    THEME_MAGENTA_DARK(THEME_MAGENTA),

    THEME_PURPLE(
    		R.color.themePurpleColorPrimaryDark,
    		R.color.themePurpleColorPrimary,
    		R.style.AppThemePurple,
    		R.style.FullDialogThemePurple,
    		R.style.DarkDatePickerThemePurple
    ),
    THEME_PURPLE_DARK(THEME_PURPLE),

    THEME_BLUE(
    		R.color.themeBlueColorPrimaryDark,
    		R.color.themeBlueColorPrimary,
    		R.style.AppThemeBlue,
    		R.style.FullDialogThemeBlue,
    		R.style.DarkDatePickerThemeBlue
    ),
    THEME_BLUE_DARK(THEME_BLUE),

    THEME_LIGHT_BLUE(
    		R.color.themeLightBlueColorPrimaryDark,
    		R.color.themeLightBlueColorPrimary,
    		R.style.AppThemeLightBlue,
    		R.style.FullDialogThemeLightBlue,
    		R.style.DarkDatePickerThemeLightBlue
    ),
    THEME_LiGHT_BLUE_DARK(THEME_LIGHT_BLUE),

    THEME_DEFAULT(
    		R.color.colorPrimaryDark,
    		R.color.colorPrimary,
    		R.style.AppTheme,
    		R.style.FullDialogTheme,
    		R.style.DarkDatePickerThemeDefault
    ),
    /**
     * Unlike the other dark constants, this one is not a copy: it has its own colours and styles,
     * so switching between THEME_DEFAULT and THEME_DEFAULT_DARK changes the resources as well as
     * isDark().
     */
    THEME_DEFAULT_DARK(
			R.color.darkColorPrimaryDark,
			R.color.darkColorPrimary,
			R.style.AppThemeDark,
			R.style.FullDialogThemeDark,
			R.style.DarkDatePickerThemeDefaultDark
	),

    THEME_CYAN(
    		R.color.themeCyanColorPrimaryDark,
    		R.color.themeCyanColorPrimary,
    		R.style.AppThemeCyan,
    		R.style.FullDialogThemeCyan,
    		R.style.DarkDatePickerThemeCyan
    ),
    THEME_CYAN_DARK(THEME_CYAN),

    THEME_TURQUOISE(
    		R.color.themeTurquoiseColorPrimaryDark,
    		R.color.themeTurquoiseColorPrimary,
    		R.style.AppThemeTurquoise,
    		R.style.FullDialogThemeTurquoise,
    		R.style.DarkDatePickerThemeTurquoise
    ),
    THEME_TURQUOISE_DARK(THEME_TURQUOISE),

    THEME_GREEN(
    		R.color.themeGreenColorPrimaryDark,
    		R.color.themeGreenColorPrimary,
    		R.style.AppThemeGreen,
    		R.style.FullDialogThemeGreen,
    		R.style.DarkDatePickerThemeGreen
    ),
    THEME_GREEN_DARK(THEME_GREEN),

    THEME_LIGHT_GREEN(
    		R.color.themeLightGreenColorPrimaryDark,
    		R.color.themeLightGreenColorPrimary,
    		R.style.AppThemeLightGreen,
    		R.style.FullDialogThemeLightGreen,
    		R.style.DarkDatePickerThemeLightGreen
    ),
    THEME_LIGHT_GREEN_DARK(THEME_LIGHT_GREEN),

    THEME_GOLD(
    		R.color.themeGoldColorPrimaryDark,
    		R.color.themeGoldColorPrimary,
    		R.style.AppThemeGold,
    		R.style.FullDialogThemeGold,
    		R.style.DarkDatePickerThemeGold
    ),
    THEME_GOLD_DARK(THEME_GOLD),

    THEME_MUSTARD(
    		R.color.themeMustardColorPrimaryDark,
    		R.color.themeMustardColorPrimary,
    		R.style.AppThemeMustard,
    		R.style.FullDialogThemeMustard,
    		R.style.DarkDatePickerThemeMustard
    ),
    THEME_MUSTARD_DARK(THEME_MUSTARD),

    THEME_ORANGE(
    		R.color.themeOrangeColorPrimaryDark,
    		R.color.themeOrangeColorPrimary,
    		R.style.AppThemeOrange,
    		R.style.FullDialogThemeOrange,
    		R.style.DarkDatePickerThemeOrange
    ),
    THEME_ORANGE_DARK(THEME_ORANGE),

    THEME_FIRE(
    		R.color.themeFireColorPrimaryDark,
    		R.color.themeFireColorPrimary,
    		R.style.AppThemeFire,
    		R.style.FullDialogThemeFire,
    		R.style.DarkDatePickerThemeFire
    ),
    THEME_FIRE_DARK(THEME_FIRE),

    THEME_BROWN(
    		R.color.themeBrownColorPrimaryDark,
    		R.color.themeBrownColorPrimary,
    		R.style.AppThemeBrown,
    		R.style.FullDialogThemeBrown,
    		R.style.DarkDatePickerThemeBrown
    ),
    THEME_BROWN_DARK(THEME_BROWN),

    THEME_GRAY(
    		R.color.themeGrayColorPrimaryDark,
    		R.color.themeGrayColorPrimary,
    		R.style.AppThemeGray,
    		R.style.FullDialogThemeGray,
    		R.style.DarkDatePickerThemeGray
    ),
    THEME_GRAY_DARK(THEME_GRAY),

    THEME_SILVER(
    		R.color.themeSilverColorPrimaryDark,
    		R.color.themeSilverColorPrimary,
    		R.style.AppThemeSilver,
    		R.style.FullDialogThemeSilver,
    		R.style.DarkDatePickerThemeSilver
    ),
    THEME_SILVER_DARK(THEME_SILVER)

    ;

    /**
     * Resource IDs are set once in a constructor and afterwards only read through the getters
     * below.
     */
    private int colorPrimaryDarkRes;
    private int colorPrimaryRes;
    private int appThemeRes;
    private int dialogThemeRes;
    private int darkDatePickerThemeRes;

	Theme(int colorPrimaryDarkRes, int colorPrimaryRes, int themeRes, int dialogThemeRes,
			int darkDatePickerThemeRes) {
		this.colorPrimaryDarkRes = colorPrimaryDarkRes;
		this.colorPrimaryRes = colorPrimaryRes;
		this.appThemeRes = themeRes;
		this.dialogThemeRes = dialogThemeRes;
		this.darkDatePickerThemeRes = darkDatePickerThemeRes;
	}

	/**
	 * Reads all five IDs through the source constant's getters, so the new constant and its source
	 * share every resource and only their names tell them apart.
	 */
	Theme(Theme theme) {
		this.colorPrimaryDarkRes = theme.getColorPrimaryDarkRes();
		this.colorPrimaryRes = theme.getColorPrimaryRes();
		this.appThemeRes = theme.getAppThemeRes();
		this.dialogThemeRes = theme.getDialogThemeRes();
		this.darkDatePickerThemeRes = theme.getDarkDatePickerThemeRes();
	}

	/**
	 * Matches the stored name against every constant, but returns a match only when
	 * Utils.isPremium() is true or the match is one of the two default themes. For example, a
	 * stored "THEME_GOLD_DARK" for a non-premium user yields THEME_DEFAULT, not
	 * THEME_DEFAULT_DARK, and a stored name that matches no constant also yields THEME_DEFAULT.
	 */
	public static Theme getTheme() {
		String themeId = getUserThemeId();
		
		for (Theme themeEnum : values()) {
			if (themeId.equals(themeEnum.name())) {
				if (Utils.isPremium() || themeEnum.isDefault()) {
					return themeEnum;
				}
			}
		}
		
		return THEME_DEFAULT;
	}

	public boolean isDark() {
		// Takes the last five characters of the name. For example, "THEME_RED_DARK" (14
		// characters) gives substring(9, 14) = "_DARK". Every name here is at least nine
		// characters long, so the start index is never negative.
		return name().substring(name().length() - 5, name().length()).equals("_DARK");
	}

	public boolean isDefault() {
		// Comparing names this way is equivalent to checking identity with the two default
		// constants.
		return name().equals(THEME_DEFAULT.name()) || name().equals(THEME_DEFAULT_DARK.name());
	}

	public static String getUserThemeId() {
		// The key is "userThemeId" followed by FirebaseUtils.getUid(), so each user id has its own
		// stored choice. ThemeUtils.setUserTheme writes the same key, and a user with nothing
		// stored gets "THEME_DEFAULT".
		return Utils.getSharedPreferences().getString("userThemeId" + FirebaseUtils.getUid(), "THEME_DEFAULT");
	}

	public int getColorPrimaryDarkRes() {
		return colorPrimaryDarkRes;
	}

	public int getColorPrimaryRes() {
		return colorPrimaryRes;
	}

	public int getAppThemeRes() {
		return appThemeRes;
	}

	public int getDialogThemeRes() {
		return dialogThemeRes;
	}

	public int getDarkDatePickerThemeRes() {
		return darkDatePickerThemeRes;
	}

}
