// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the account's gender ("female", "male").
package com.kakao.usermgmt.response.model;

public enum Gender {
    FEMALE("female"), MALE("male"), UNKNOWN("unknown");

    private final String value;

    Gender(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
