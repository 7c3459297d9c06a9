/*
 * Stand-in for jportaudio's com.portaudio.WasapiParams, which no registry serves: Windows WASAPI
 * settings the app's ptt/ code sets. The Java Sound stand-in has no WASAPI, so they are only kept.
 */
package com.portaudio;

public class WasapiParams {
    public int flags;
    public int threadPriority;
}
