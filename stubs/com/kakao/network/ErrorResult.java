// Stand-in for the Kakao SDK v1 (com.kakao.sdk:usermgmt), not served by any registry: a failed request.
package com.kakao.network;

public class ErrorResult {
    private final String errorMessage;

    public ErrorResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
