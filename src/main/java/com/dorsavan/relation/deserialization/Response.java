package com.dorsavan.relation.deserialization;

/**
 * Gson maps JSON keys to these fields by exact name, so keep their spelling and case.
 */
public class Response {

    public String ServerName;       			// 서버명
    public String packetType;       			// 패킷 타입
    public String requestValue;       			// 요청 값
    public String Result_Code;      			// 결과 코드
    public String Result_Msg;       			// 결과 메세지
    public String Data;              			// 응답 데이터

}
