/*
 * Wraps one request string in an object.
 */
package com.dorsavan.relation.serialization;

public class Request {

    public String request;
}
