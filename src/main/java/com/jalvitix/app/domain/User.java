/*
 * Plain record that the Firebase Realtime Database mapper reads and writes through the no-argument
 * constructor and the getter/setter pairs. No member is renamed, so each key is the camel-case
 * property name. No method checks or derives anything: unset strings stay null and logged stays 0.
 */
package com.jalvitix.app.domain;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * The user record under users/{uid}, rewritten on every fresh start. Anonymous users have no name,
 * photo or email.
 */
@IgnoreExtraProperties
public class User {

    private String country;
    private String device;
    private String email;
    private String language;
    private long logged;
    private String name;
    private String photo;

    /**
     * Firebase needs this public no-argument constructor to build a User when it reads the record.
     */
    public User() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getLogged() {
        return logged;
    }

    public void setLogged(long logged) {
        this.logged = logged;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
