package com.dorsavan.relation;

import com.dorsavan.relation.RequestPacket;

interface IMessengerAidl {
    void sendMessage(in RequestPacket request);
    void initConnection();
    String getHubConnectionState();
}
