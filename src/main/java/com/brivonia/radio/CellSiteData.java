/*
 * Holds serving-cell and neighbor-cell radio readings as strings for either a GPRS or a CDMA
 * modem, and renders them as a multi-line text report. Callers fill the public fields directly and
 * set one of the radio flags. getInformation then prints the field group that the flag selects and
 * walks the shared neighbor array, reading different Neighbor fields for each radio type. Values
 * are appended as held, with no parsing or checking.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;

public class CellSiteData {
	static final String REVISION = "$Revision: 1 $";

	/**
	 * Radio type flags, GPRS or CDMA
	 */
	public boolean gprs, cdma;

	public String cellMCC,
			/** Mobile Network Code */
			cellMNC,
			/** Location Area Code */
			cellLAC,
			/** Cell Identity */
			cellCI,
			/** Base Station Identity Code */
			cellBSIC,
			/** BCCH Frequency */
			cellBCCHFreq,
			/** Receive Signal Strength */
			cellRxLev,
			/** Receive Signal Strength Full*/
			cellRxLevFull,
			/** Receive Signal Strength Sub*/
			cellRxLevSub,
			/** Receive Quality */
			cellRxQual,
			/** Receive Quality Full*/
			cellRxQualFull,
			/** Receive Quality Sub*/
			cellRxQualSub,
			/** Idle Time Slot */
			cellIdleTs,
			/** Time Advance */
			cellTimingAdvance;

	/**
	 * Entries may be null; they are still counted in the report header and keep their place in the
	 * 1-based cell numbering.
	 */
	public Neighbor[] neighbors;

	// CDMA Data

	public String bandClass,
			channelNumber,
			sid,
			nid,
			bspRev,
			pilotPNOffset,
			baseID,
			slotCycleIdx,
			ecLo,
			rxPwr,
			txPwr,
			txAdj;

	public CellSiteData() {
		// do nothing
	}

	/**
	 * Returns an empty string when neither flag is set. Any exception raised while building is
	 * logged at debug level only, and the text appended up to that point is still returned.
	 */
	public String getInformation() {
		StringBuffer sb = new StringBuffer(2048);
		try {
			// When both flags are true, only the GPRS layout is produced.
			if (gprs) {
				// Only cellMCC decides whether the main block is printed; other fields that are
				// null print as the text "null".
				if (cellMCC != null) {
					sb.append("Main Cell Data:\n");
					sb.append(" MCC = ").append(cellMCC);
					sb.append(" MNC = ").append(cellMNC);
					sb.append(" LAC = ").append(cellLAC);
					sb.append(" CI = ").append(cellCI);
					sb.append(" BSIC = ").append(cellBSIC);
					sb.append(" BCCHFreq = ").append(cellBCCHFreq).append('\n');
					sb.append(" RxLev = ").append(cellRxLev);
					sb.append(" RxLevFull = ").append(cellRxLevFull);
					sb.append(" RxLevSub = ").append(cellRxLevSub);
					sb.append(" RxQual = ").append(cellRxQual);
					sb.append(" RxQualFull = ").append(cellRxQualFull);
					sb.append(" RxQualSub = ").append(cellRxQualSub);
					sb.append(" IdleTs = ").append(cellIdleTs).append('\n');
				}
				if (neighbors != null && neighbors.length > 0) {
					sb.append("Information on ").append(neighbors.length)
							.append(" neighbor cells").append('\n');
					// For example, with three neighbors where the second is null, the header says
					// 3 and the lines printed are Cell 1 and Cell 3.
					for (int i = 0; i < neighbors.length; ++i) {
						if (neighbors[i] == null) continue;
						sb.append(" Cell ").append(i + 1);
						sb.append(" MCC = ").append(neighbors[i].cellMCC);
						sb.append(" MNC = ").append(neighbors[i].cellMNC);
						sb.append(" LAC = ").append(neighbors[i].cellLAC);
						sb.append(" CI = ").append(neighbors[i].cellCI);
						sb.append(" BSIC = ").append(neighbors[i].cellBSIC);
						sb.append(" BCCHFreq = ").append(
								neighbors[i].cellBCCHFreq);
						sb.append(" RxLev = ").append(neighbors[i].cellRxLev)
								.append('\n');
					}
				}
				// The timing advance line is added only when AvidUtil.isSet accepts the value.
				if (AvidUtil.isSet(cellTimingAdvance)) sb.append(
						"Timing Advance = ").append(cellTimingAdvance).append(
						'\n');
			} else if (cdma) {
				// bandClass plays the gating role here that cellMCC plays in the GPRS block.
				if (bandClass != null) {
					sb.append("Main Cell Data:\n");
					sb.append(" BandClass = ").append(bandClass);
					sb.append(" Channel = ").append(channelNumber);
					sb.append(" SID = ").append(sid);
					sb.append(" NID = ").append(nid);
					sb.append(" BSPRev = ").append(bspRev);
					sb.append(" pilotPNOffset = ").append(pilotPNOffset).append(
							'\n');
					sb.append(" baseID = ").append(baseID);
					sb.append(" slotCycleIdx = ").append(slotCycleIdx);
					sb.append(" ecLo = ").append(ecLo);
					sb.append(" rxPwr = ").append(rxPwr);
					sb.append(" txPwr = ").append(txPwr);
					sb.append(" txAdj = ").append(txAdj).append('\n');
				}
				if (neighbors != null && neighbors.length > 0) {
					sb.append("Information on ").append(neighbors.length)
							.append(" neighbor cells").append('\n');
					for (int i = 0; i < neighbors.length; ++i) {
						if (neighbors[i] == null) continue;
						sb.append(" Cell ").append(i + 1);
						sb.append(" bandClass = ").append(neighbors[i].bandClass);
						sb.append(" baseChannel = ").append(neighbors[i].baseChannel);
						sb.append(" pilotPN = ").append(neighbors[i].pilotPN).append('\n');
					}
				}
				// The CDMA report also reads the timing advance from cellTimingAdvance.
				if (AvidUtil.isSet(cellTimingAdvance)) sb.append(
						"Timing Advance = ").append(cellTimingAdvance).append(
						'\n');
			}
		} catch (Exception e) {
			if (Logger.isDebug()) Logger.debugln(
					"CellSiteData.getInformation", e);
		}
		return sb.toString();
	}

	/**
	 * One type serves both radios: the GPRS report reads the seven cell fields, and the CDMA
	 * report reads bandClass, baseChannel and pilotPN.
	 */
	public static class Neighbor {
		public String cellMCC, cellMNC, cellLAC, cellCI, cellBSIC,
				cellBCCHFreq, cellRxLev, bandClass, pilotPN, baseChannel;
	}
}
