package com.dorsavan.relation.model;

/**
 * Codes are Strings, so compare them with equals, not ==.
 */
public class Protocol {

    /*
        접속정보 전문
     */
    public static final String LOGIN = "10001";             // 로그인
    public static final String RELOGIN = "11001";           // 재로그인
    public static final String OFFLINE_MESSAGE = "10004";   // 오프라인메세지 요청


    /*
        방관련 전문
     */
    public static final String ROOM_INFO = "20001";         // 방정보 요청
    public static final String ROOM_JOIN = "20003";         // 방참여
    public static final String ROOM_RECREATE = "20005";     // 방재생성
    /**
     * Declared out of numeric order; every code value must stay distinct.
     */
    public static final String ROOM_OUT = "20004";          // 방나가기


    /*
        메세지 관련 전문
     */
    public static final String MESSAGE_MAN_SEND = "30001";  // 메세지보냄
    public static final String MESSAGE_MAN_READ = "31002";  // 메세지 읽음


    /*
        특수 전문
     */
    public static final String LEAVE_SERVICE = "19000";
}
