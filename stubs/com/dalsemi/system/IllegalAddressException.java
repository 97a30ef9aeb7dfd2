package com.dalsemi.system;

/**
 * Stand-in for com.dalsemi.system.IllegalAddressException of the TINI API (as on the SNAP board),
 * thrown on the board for an access to an illegal memory address. Nothing throws it here.
 */
public class IllegalAddressException extends Exception
{
}
