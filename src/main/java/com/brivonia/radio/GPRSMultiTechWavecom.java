package com.brivonia.radio;

/**
 * Wrapper class around MultiTechWavecom class.
 */
public class GPRSMultiTechWavecom extends MultiTechWavecom {
	// NO CODE
}
