package com.jalvitix.app.utils;

/**
 * All possible premium state values.
 * Only MONTHLY_ON and YEARLY_ON count as premium; unknown names map to INITIAL_OFF.
 */
public enum PremiumState {
    INITIAL_OFF,
    TRY_ON_FIRST,
    TRY_ON_FREQUENT,
    TRY_OFF,
    MONTHLY_ON,
    MONTHLY_OFF,
    YEARLY_ON,
    YEARLY_OFF;

    /**
     * Exact, case-sensitive match. A null or unknown name gives INITIAL_OFF.
     */
    public static PremiumState findByName(String state) {
        for (PremiumState premiumState : PremiumState.values()) {
            if (premiumState.name().equals(state)) {
                return premiumState;
            }
        }
        return INITIAL_OFF;
    }

    /**
     * Takes the raw name, so a null or unknown value returns false.
     */
    public static boolean isPremium(String premiumState) {
        return YEARLY_ON.name().equals(premiumState) || MONTHLY_ON.name().equals(premiumState);
    }
}
