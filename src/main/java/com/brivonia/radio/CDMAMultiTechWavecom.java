/*
 * Declares a CDMA-named type that inherits all behaviour from MultiTechWavecom unchanged.
 */
package com.brivonia.radio;

public class CDMAMultiTechWavecom extends MultiTechWavecom
{

}
