// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the Kakao account's e-mail, age range and gender.
package com.kakao.usermgmt.response.model;

public class UserAccount {
    private final String email;
    private final AgeRange ageRange;
    private final Gender gender;

    public UserAccount(String email, AgeRange ageRange, Gender gender) {
        this.email = email;
        this.ageRange = ageRange;
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    public Gender getGender() {
        return gender;
    }
}
