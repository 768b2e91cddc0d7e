/*
 * Stand-in for the Kakao link SDK's message builder, which no registry serves: it collects the texts
 * of one link message.
 */
package com.kakao.kakaolink;

import com.kakao.util.KakaoParameterException;

public class KakaoTalkLinkMessageBuilder {

    private final StringBuilder mText = new StringBuilder();

    KakaoTalkLinkMessageBuilder() {
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        if (mText.length() > 0) {
            mText.append('\n');
        }
        mText.append(text);
        return this;
    }

    String build() {
        return mText.toString();
    }
}
