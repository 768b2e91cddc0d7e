/*
 * Carries the string fields of an outgoing request and lets Android pass it between components as
 * a Parcelable. The no-argument constructor gives every field a non-null default. The Parcel
 * constructor and writeToParcel handle the same seven fields in one fixed order, which CREATOR
 * relies on to rebuild instances.
 */
package com.dorsavan.relation;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestPacket implements Parcelable {
    public String packetType;

    public String userId;

    public String userType;

    public String roomCode;

    public String Data;

    public String requestValue;

    public String requestIntent;

    /**
     * Every field starts non-null, so a fresh packet can be written to a Parcel with no empty
     * checks.
     */
    public RequestPacket() {
        packetType = "00000";
        userId = "";
        userType = "0";
        roomCode = "";
        Data = "";
        requestValue = "";
        requestIntent = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly, since Parcel strings are read back
        // by position.
        dest.writeString(packetType);
        dest.writeString(userId);
        dest.writeString(userType);
        dest.writeString(roomCode);
        dest.writeString(Data);
        dest.writeString(requestValue);
        dest.writeString(requestIntent);
    }

    protected RequestPacket(Parcel in) {
        packetType = in.readString();
        userId = in.readString();
        userType = in.readString();
        roomCode = in.readString();
        Data = in.readString();
        requestValue = in.readString();
        requestIntent = in.readString();
    }

    public static final Creator<RequestPacket> CREATOR = new Creator<RequestPacket>() {
        @Override
        public RequestPacket createFromParcel(Parcel in) {
            return new RequestPacket(in);
        }

        @Override
        public RequestPacket[] newArray(int size) {
            return new RequestPacket[size];
        }
    };
}
