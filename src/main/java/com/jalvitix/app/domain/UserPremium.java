package com.jalvitix.app.domain;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

/**
 * The premium record under user_premium/{uid}. Its other children (premium_state,
 * try_it_free_count, current_trial_duration_type) are written one by one.
 */
@IgnoreExtraProperties
public class UserPremium {

    private Long serverTrialStartedTimestamp;

    public UserPremium() {
    }

    /**
     * Null when no trial was ever started.
     */
    @PropertyName("server_trial_started_timestamp")
    public Long getServerTrialStartedTimestamp() {
        return serverTrialStartedTimestamp;
    }

    @PropertyName("server_trial_started_timestamp")
    public void setServerTrialStartedTimestamp(Long serverTrialStartedTimestamp) {
        this.serverTrialStartedTimestamp = serverTrialStartedTimestamp;
    }
}
