/*
 * Pairs a Service with a Mediation; both stay null until a setter or same-package code assigns
 * them.
 */
package com.torrozo.android.sdk.lib.data;

public class Api {
    Service service;
    Mediation mediation;

    public Service getService() { return service; }
    public Mediation getMediation() { return mediation; }

    public void setService(Service value) { service = value; }
    public void setMediation(Mediation value) { mediation = value; }
}
