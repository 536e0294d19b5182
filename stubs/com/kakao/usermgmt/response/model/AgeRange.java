// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: the account's age range ("20~29").
package com.kakao.usermgmt.response.model;

public enum AgeRange {
    AGE_0_9("0~9"), AGE_10_14("10~14"), AGE_15_19("15~19"), AGE_20_29("20~29"), AGE_30_39("30~39"),
    AGE_40_49("40~49"), AGE_50_59("50~59"), AGE_60_69("60~69"), AGE_70_79("70~79"), AGE_80_89("80~89"),
    AGE_90_ABOVE("90~"), UNKNOWN("unknown");

    private final String value;

    AgeRange(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
