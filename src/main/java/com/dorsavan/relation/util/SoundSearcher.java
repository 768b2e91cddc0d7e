package com.dorsavan.relation.util;

/**
 * 초성 검색: a compatibility jamo in the search text (ㄱ…ㅎ) matches any syllable that starts with
 * it; every other character matches itself.
 */
public class SoundSearcher {

    private static final char HANGUL_BEGIN = 0xAC00; // 가
    private static final char HANGUL_END = 0xD7A3; // 힣
    /** Syllables per initial: 21 vowels times 28 finals. */
    private static final int HANGUL_INITIAL_UNIT = 21 * 28;
    private static final String INITIAL_SOUNDS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    public static boolean isHangul(char c) {
        return c >= HANGUL_BEGIN && c <= HANGUL_END;
    }

    public static char getInitialSound(char c) {
        return INITIAL_SOUNDS.charAt((c - HANGUL_BEGIN) / HANGUL_INITIAL_UNIT);
    }

    public static boolean matchString(String value, String search) {
        for (int start = 0; start + search.length() <= value.length(); start++) {
            int i = 0;
            while (i < search.length() && matchChar(value.charAt(start + i), search.charAt(i))) {
                i++;
            }
            if (i == search.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchChar(char value, char search) {
        if (INITIAL_SOUNDS.indexOf(search) != -1 && isHangul(value)) {
            return getInitialSound(value) == search;
        }
        return value == search;
    }
}
