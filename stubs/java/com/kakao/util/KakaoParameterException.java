/*
 * Stand-in for the Kakao SDK's KakaoParameterException, which no registry serves.
 */
package com.kakao.util;

public class KakaoParameterException extends Exception {

    public KakaoParameterException(String message) {
        super(message);
    }
}
