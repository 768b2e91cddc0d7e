/*
 * Checks the Hangul search helpers under Robolectric: a query of initial consonants or whole
 * syllables must match in order somewhere in the name, and the index key is a syllable's initial
 * consonant.
 */
package com.dorsavan.relation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundSearcherTest {

    @Test
    public void initialsAndSyllablesMatchAnywhereInTheName() {
        assertTrue(SoundSearcher.matchString("홍길동", "ㄱㄷ"));
        assertTrue(SoundSearcher.matchString("홍길동", "길동"));
        assertTrue(SoundSearcher.matchString("홍길동", "ㅎ길"));
        assertTrue(SoundSearcher.matchString("김철수 부장", "ㅂㅈ"));
        assertTrue(SoundSearcher.matchString("Kim 빵집", "ㅃ"));
    }

    @Test
    public void otherOrderOrOtherSyllableDoesNotMatch() {
        assertFalse(SoundSearcher.matchString("홍길동", "ㄷㄱ"));
        assertFalse(SoundSearcher.matchString("홍길동", "김"));
        // ㄲ is a different initial from ㄱ, so it must not match 길.
        assertFalse(SoundSearcher.matchString("홍길동", "ㄲ"));
    }

    @Test
    public void indexKeyIsTheInitialOfTheFirstSyllable() {
        assertEquals('ㄱ', SoundSearcher.getInitialSound('김'));
        assertEquals('ㅎ', SoundSearcher.getInitialSound('힣'));
        // isHangul is false for a bare jamo such as ㄱ and for Latin letters.
        assertFalse(SoundSearcher.isHangul('ㄱ'));
        assertFalse(SoundSearcher.isHangul('K'));
    }
}
