package com.solvalio.android.pdf;

/**
 * What a signature is made with; the viewer's signing dialog fills it.
 */
public class SigningInformation {
}
