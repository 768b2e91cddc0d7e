package com.dorsavan.relation;

parcelable RequestPacket;
