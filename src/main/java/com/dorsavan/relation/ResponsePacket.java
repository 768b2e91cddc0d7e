/*
 * Holds a server reply: the request fields plus a result code, a result message and a server name.
 * It can be built from JSON through Gson or from an Android Parcel. fromJson reads only fields
 * marked @Expose, and each field's JSON key comes from its @SerializedName. Field initializers
 * give every field a default, so a packet from JSON that lacks a key keeps that default.
 */
package com.dorsavan.relation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponsePacket implements Parcelable {
    @Expose
    @SerializedName("packetType")
    public String packetType = "00000";

    @Expose
    @SerializedName("userId")
    public String userId = "";

    @Expose
    @SerializedName("userType")
    public String userType = "0";

    @Expose
    @SerializedName("roomCode")
    public String roomCode = "";

    @Expose
    @SerializedName("Data")
    public String Data = "";

    @Expose
    @SerializedName("Result_Code")
    public String Result_Code = "";

    @Expose
    @SerializedName("Result_Msg")
    public String Result_Msg = "";

    @Expose
    @SerializedName("ServerName")
    public String ServerName = "";

    @Expose
    @SerializedName("requestValue")
    public String requestValue = "";

    @Expose
    @SerializedName("requestIntent")
    public String requestIntent = "";

    public ResponsePacket() {

    }

    /**
     * Reads the ten strings in the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    public ResponsePacket(Parcel in) {
        packetType = in.readString();
        userId = in.readString();
        userType = in.readString();
        roomCode = in.readString();
        Data = in.readString();
        Result_Code = in.readString();
        Result_Msg = in.readString();
        ServerName = in.readString();
        requestValue = in.readString();
        requestIntent = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packetType);
        dest.writeString(userId);
        dest.writeString(userType);
        dest.writeString(roomCode);
        dest.writeString(Data);
        dest.writeString(Result_Code);
        dest.writeString(Result_Msg);
        dest.writeString(ServerName);
        dest.writeString(requestValue);
        dest.writeString(requestIntent);
    }

    public static final Creator<ResponsePacket> CREATOR = new Creator<ResponsePacket>() {
        @Override
        public ResponsePacket createFromParcel(Parcel in) {
            return new ResponsePacket(in);
        }

        @Override
        public ResponsePacket[] newArray(int size) {
            return new ResponsePacket[size];
        }
    };

    public static ResponsePacket fromJson(String json) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        return gson.fromJson(json, ResponsePacket.class);
    }
}
