/*
 * Converts between plain text and the hex-coded SMS PDU form described by the GSM SMS standard, in
 * both directions, with static methods and no shared state. For sending, getPDU lays out the PDU
 * octets. It gets the semi-octet dial number from convertDialNumber and the text from
 * convertUnicode2GSM then compress. toHexString can render any octet array as uppercase hex
 * characters. For receiving, getSMSText walks a hex string by fixed offsets. It decodes the sender
 * with decodeAddressField, rebuilds the time stamp by swapping digit pairs, and unpacks the text
 * with expand and convertGSM2Unicode into one formatted line.
 */
package com.brivonia.radio;

public class SMSTools
{
    
    /**
     * Same character that getSMSText writes literally between the header fields and the decoded
     * message text.
     */
    static final String SMSTEXTSIGN = ">";
    
    
    /**
     * Builds the PDU octets as: first octet, reference, digit count, address type, swapped dial
     * digits, then three fixed octets, character count and packed text. For number "12345" and
     * text "Hi" the dial part is 3 octets and the packed text 2, so the result has 4 + 3 + 4 + 2 =
     * 13 octets.
     */
    public static byte[] getPDU(String inDestinationNumber, boolean inInternational, String inMessageText)
    {
	int DestinationLength = 0;
	byte[] SourceBuffer;
	
	byte[] DestinationArray = convertDialNumber(inDestinationNumber);
	// The text is mapped to one 7-bit code per character before packing, so compress always sees
	// values 0 to 127.
	byte[] MessageArray = compress(convertUnicode2GSM(inMessageText));
	
	DestinationLength = DestinationArray.length;
	SourceBuffer = new byte[4 + DestinationLength + 4 + MessageArray.length];
	SourceBuffer[0] = 17;
	SourceBuffer[1] = 0;
	// Counts digits, not octets: "12345" gives 5 although it fills 3 octets. Every character of
	// the number counts, including any non-digit.
	SourceBuffer[2] = (byte) (inDestinationNumber.length());
	
	// 145 is 0x91, the same type value decodeAddressField looks for when it puts "+" in front of a
	// number.
	if (inInternational == true)
	{
	    SourceBuffer[3] = (byte) (145);
	}
	else
	{
	    SourceBuffer[3] = (byte) (129);
	}
	
	System.arraycopy(DestinationArray, 0, SourceBuffer, 4, DestinationLength);
	
	// Three constant octets follow the number: 0, 0 and 170, in the order the layout places them.
	SourceBuffer[4 + DestinationLength] = 0;
	SourceBuffer[4 + DestinationLength + 1] = 0;
	SourceBuffer[4 + DestinationLength + 2] = (byte) (170);
	// The length field holds characters, not packed octets; it matches the septet count only
	// because convertUnicode2GSM emits one code per character. The byte cast keeps just the low 8
	// bits of the length.
	SourceBuffer[4 + DestinationLength + 3] = (byte) (inMessageText.length());
	
	System.arraycopy(MessageArray, 0, SourceBuffer, 4 + DestinationLength + 4, MessageArray.length);
	return (SourceBuffer);
    }
    
    
    /**
     * Packs decimal digits two per octet, first digit in the low nibble and second in the high
     * nibble. For example "12345" becomes 0x21, 0x43, 0xF5, the last high nibble being the filler.
     */
    public static byte[] convertDialNumber(String inSource)
    {
	int SourceLength = inSource.length();
	int DestinationLength = SourceLength / 2;
	byte[] Destination;
	
	// Rounds the octet count up, so 5 digits need 3 octets and 4 digits need 2.
	if (SourceLength % 2 != 0)
	{
	    DestinationLength++;
	}
	
	Destination = new byte[DestinationLength];
	
	int element = 0;
	for (int index = 0; index < DestinationLength; index++)
	{
	    // Low nibble comes from the even-positioned character; a character other than 0 to 9
	    // matches no case and leaves the nibble 0.
	    switch (inSource.charAt(element))
	    {
		case '0':
		{
		    Destination[index] += 0;
		}
		break;
		case '1':
		{
		    Destination[index] += 1;
		}
		break;
		case '2':
		{
		    Destination[index] += 2;
		}
		break;
		case '3':
		{
		    Destination[index] += 3;
		}
		break;
		case '4':
		{
		    Destination[index] += 4;
		}
		break;
		case '5':
		{
		    Destination[index] += 5;
		}
		break;
		case '6':
		{
		    Destination[index] += 6;
		}
		break;
		case '7':
		{
		    Destination[index] += 7;
		}
		break;
		case '8':
		{
		    Destination[index] += 8;
		}
		break;
		case '9':
		{
		    Destination[index] += 9;
		}
		break;
	    } // Switch / First Byte
	    
	    
	    // High nibble: each digit is added times 16. Byte compound assignment narrows the sum, so
	    // 0x80 and above end up as negative bytes with the intended bit pattern.
	    if (element + 1 < SourceLength)
	    {
		switch (inSource.charAt(element + 1))
		{
		    case '0':
		    {
			Destination[index] += 0;
		    }
		    break;
		    case '1':
		    {
			Destination[index] += 16;
		    }
		    break;
		    case '2':
		    {
			Destination[index] += 32;
		    }
		    break;
		    case '3':
		    {
			Destination[index] += 48;
		    }
		    break;
		    case '4':
		    {
			Destination[index] += 64;
		    }
		    break;
		    case '5':
		    {
			Destination[index] += 80;
		    }
		    break;
		    case '6':
		    {
			Destination[index] += 96;
		    }
		    break;
		    case '7':
		    {
			Destination[index] += 112;
		    }
		    break;
		    case '8':
		    {
			Destination[index] += 128;
		    }
		    break;
		    case '9':
		    {
			Destination[index] += 144;
		    }
		    break;
		    
		} // Switch / Second Byte
	    }
	    else
	    {
		// Odd number of digits: pad the high nibble with F
		Destination[index] += 240;
	    }
	    
	    // Two characters are consumed per octet, so element always stays at twice index.
	    element += 2;
	    
	}
	
	return(Destination);
	
    }
    
    /**
     * Expects a hex string of two length characters, then either "91" plus swapped digits or just
     * the swapped digits. It returns the digits in reading order, with "+" when the type was "91".
     */
    public static String decodeAddressField(String inSourceArray)
    {
	String DestinationString = "";
	
	// The length is the number of digits, parsed as hex, and is used only to tell whether a filler
	// nibble must be dropped.
	int AddressLength = Integer.parseInt(inSourceArray.substring(0,2), 16);
	String TempString =  inSourceArray.substring(2,inSourceArray.length());
	
	// Only the exact type "91" is removed and turned into "+"; any other two characters stay and
	// are decoded as digits.
	if (TempString.substring(0,2).compareTo("91") == 0)
	{
	    TempString = TempString.substring(2,TempString.length());
	    DestinationString = "+";
	}
	
	int element = 0;
	// Swaps each character pair back, e.g. "2143F5" gives "12345F". The do-while runs at least
	// once and needs an even, non-empty remainder or substring throws.
	do // Decode Dial Number
	{
	    
	    DestinationString = DestinationString + TempString.substring(element+1,element+2) + TempString.substring(element, element + 1);
	    element += 2;
	    
	} while (element < TempString.length());
	
	if (AddressLength % 2 != 0) // Drop the F that pads an odd number of digits
	{
	    DestinationString = DestinationString.substring(0,DestinationString.length()-1);
	}
	
	return(DestinationString);
	
    }
    
    /**
     * Maps each character to one code of the GSM 7-bit default alphabet. The result always has
     * exactly as many bytes as the input has characters, which getPDU relies on for its length
     * field.
     */
    public static byte[] convertUnicode2GSM(String inSource)
    {
	byte[] Destination = new byte[inSource.length()];
	
	for (int element=0; element < inSource.length(); element++)
	{
	    switch (inSource.charAt(element))
	    {
		// Letters, digits and most punctuation keep their ASCII value; only characters that differ
		// in the GSM alphabet, such as '@' as 0 and '$' as 2, need special codes.
		case '@':
		{
		    Destination[element] = 0;
		}
		break;
		case '$':
		{
		    Destination[element] = 2;
		}
		break;
		case '_':
		{
		    Destination[element] = 17;
		}
		break;
		case '\n':
		{
		    Destination[element] = 10;
		}
		break;
		case '\r':
		{
		    Destination[element] = 13;
		}
		break;
		case 'ß':
		{
		    Destination[element] = 30;
		}
		break;
		case '§':
		{
		    Destination[element] = 95;
		}
		break;
		case ' ':
		{
		    Destination[element] = 32;
		}
		break;
		case '!':
		{
		    Destination[element] = 33;
		}
		break;
		case '"':
		{
		    Destination[element] = 34;
		}
		break;
		case '#':
		{
		    Destination[element] = 35;
		}
		break;
		case '%':
		{
		    Destination[element] = 37;
		}
		break;
		case '&':
		{
		    Destination[element] = 38;
		}
		break;
		case '\'':
		{
		    Destination[element] = 39;
		}
		break;
		case '(':
		{
		    Destination[element] = 40;
		}
		break;
		case ')':
		{
		    Destination[element] = 41;
		}
		break;
		case '*':
		{
		    Destination[element] = 42;
		}
		break;
		case '+':
		{
		    Destination[element] = 43;
		}
		break;
		case ',':
		{
		    Destination[element] = 44;
		}
		break;
		case '-':
		{
		    Destination[element] = 45;
		}
		break;
		case '.':
		{
		    Destination[element] = 46;
		}
		break;
		case '/':
		{
		    Destination[element] = 47;
		}
		break;
		case '0':
		{
		    Destination[element] = 48;
		}
		break;
		case '1':
		{
		    Destination[element] = 49;
		}
		break;
		case '2':
		{
		    Destination[element] = 50;
		}
		break;
		case '3':
		{
		    Destination[element] = 51;
		}
		break;
		case '4':
		{
		    Destination[element] = 52;
		}
		break;
		case '5':
		{
		    Destination[element] = 53;
		}
		break;
		case '6':
		{
		    Destination[element] = 54;
		}
		break;
		case '7':
		{
		    Destination[element] = 55;
		}
		break;
		case '8':
		{
		    Destination[element] = 56;
		}
		break;
		case '9':
		{
		    Destination[element] = 57;
		}
		break;
		case ':':
		{
		    Destination[element] = 58;
		}
		break;
		case ';':
		{
		    Destination[element] = 59;
		}
		break;
		case '<':
		{
		    Destination[element] = 60;
		}
		break;
		case '=':
		{
		    Destination[element] = 61;
		}
		break;
		case '>':
		{
		    Destination[element] = 62;
		}
		break;
		case '?':
		{
		    Destination[element] = 63;
		}
		break;
		case 'A':
		{
		    Destination[element] = 65;
		}
		break;
		case 'B':
		{
		    Destination[element] = 66;
		}
		break;
		case 'C':
		{
		    Destination[element] = 67;
		}
		break;
		case 'D':
		{
		    Destination[element] = 68;
		}
		break;
		case 'E':
		{
		    Destination[element] = 69;
		}
		break;
		case 'F':
		{
		    Destination[element] = 70;
		}
		break;
		case 'G':
		{
		    Destination[element] = 71;
		}
		break;
		case 'H':
		{
		    Destination[element] = 72;
		}
		break;
		case 'I':
		{
		    Destination[element] = 73;
		}
		break;
		case 'J':
		{
		    Destination[element] = 74;
		}
		break;
		case 'K':
		{
		    Destination[element] = 75;
		}
		break;
		case 'L':
		{
		    Destination[element] = 76;
		}
		break;
		case 'M':
		{
		    Destination[element] = 77;
		}
		break;
		case 'N':
		{
		    Destination[element] = 78;
		}
		break;
		case 'O':
		{
		    Destination[element] = 79;
		}
		break;
		case 'P':
		{
		    Destination[element] = 80;
		}
		break;
		case 'Q':
		{
		    Destination[element] = 81;
		}
		break;
		case 'R':
		{
		    Destination[element] = 82;
		}
		break;
		case 'S':
		{
		    Destination[element] = 83;
		}
		break;
		case 'T':
		{
		    Destination[element] = 84;
		}
		break;
		case 'U':
		{
		    Destination[element] = 85;
		}
		break;
		case 'V':
		{
		    Destination[element] = 86;
		}
		break;
		case 'W':
		{
		    Destination[element] = 87;
		}
		break;
		case 'X':
		{
		    Destination[element] = 88;
		}
		break;
		case 'Y':
		{
		    Destination[element] = 89;
		}
		break;
		case 'Z':
		{
		    Destination[element] = 90;
		}
		break;
		case 'Ä':
		{
		    Destination[element] = 91;
		}
		break;
		case 'Ö':
		{
		    Destination[element] = 92;
		}
		break;
		case 'Ü':
		{
		    Destination[element] = 94;
		}
		break;
		case 'a':
		{
		    Destination[element] = 97;
		}
		break;
		case 'b':
		{
		    Destination[element] = 98;
		}
		break;
		case 'c':
		{
		    Destination[element] = 99;
		}
		break;
		case 'd':
		{
		    Destination[element] = 100;
		}
		break;
		case 'e':
		{
		    Destination[element] = 101;
		}
		break;
		case 'f':
		{
		    Destination[element] = 102;
		}
		break;
		case 'g':
		{
		    Destination[element] = 103;
		}
		break;
		case 'h':
		{
		    Destination[element] = 104;
		}
		break;
		case 'i':
		{
		    Destination[element] = 105;
		}
		break;
		case 'j':
		{
		    Destination[element] = 106;
		}
		break;
		case 'k':
		{
		    Destination[element] = 107;
		}
		break;
		case 'l':
		{
		    Destination[element] = 108;
		}
		break;
		case 'm':
		{
		    Destination[element] = 109;
		}
		break;
		case 'n':
		{
		    Destination[element] = 110;
		}
		break;
		case 'o':
		{
		    Destination[element] = 111;
		}
		break;
		case 'p':
		{
		    Destination[element] = 112;
		}
		break;
		case 'q':
		{
		    Destination[element] = 113;
		}
		break;
		case 'r':
		{
		    Destination[element] = 114;
		}
		break;
		case 's':
		{
		    Destination[element] = 115;
		}
		break;
		case 't':
		{
		    Destination[element] = 116;
		}
		break;
		case 'u':
		{
		    Destination[element] = 117;
		}
		break;
		case 'v':
		{
		    Destination[element] = 118;
		}
		break;
		case 'w':
		{
		    Destination[element] = 119;
		}
		break;
		case 'x':
		{
		    Destination[element] = 120;
		}
		break;
		case 'y':
		{
		    Destination[element] = 121;
		}
		break;
		case 'z':
		{
		    Destination[element] = 122;
		}
		break;
		case 'ä':
		{
		    Destination[element] = 123;
		}
		break;
		case 'ö':
		{
		    Destination[element] = 124;
		}
		break;
		case 'ü':
		{
		    Destination[element] = 126;
		}
		break;
		// Any character without a case becomes 63, the code for '?', so the output length never
		// changes.
		default:
		{
		    Destination[element] = 63;
		}
		break;
	    }
	}
	
	return(Destination);
    }
    
    /**
     * Reverse mapping from a 7-bit code to a character, used by expand for each unpacked value.
     */
    public static char convertGSM2Unicode(int inSource)
    {
	// Letter and digit codes are identical in both alphabets, so these ranges return the value
	// unchanged before the switch.
	if (inSource >= 65 && inSource <= 90)
	{
	    return((char) inSource);
	}
	
	if (inSource >= 97 && inSource <= 122)
	{
	    return((char) inSource);
	}
	
	if (inSource >= 48 && inSource <= 57)
	{
	    return((char) inSource);
	}
	
	char Destination;
	
	switch (inSource)
	{
	    case 2:
	    {
		Destination = 36;
	    }
	    break;
	    case 10:
	    {
		Destination = 10;
	    }
	    break;
	    case 13:
	    {
		Destination = 13;
	    }
	    break;
	    case 30:
	    {
		Destination = 223;
	    }
	    break;
	    case 17:
	    {
		Destination = 95;
	    }
	    break;
	    case 32:
	    {
		Destination = 32;
	    }
	    break;
	    case 33:
	    {
		Destination = 33;
	    }
	    break;
	    case 34:
	    {
		Destination = 34;
	    }
	    break;
	    case 35:
	    {
		Destination = 35;
	    }
	    break;
	    case 37:
	    {
		Destination = 37;
	    }
	    break;
	    case 38:
	    {
		Destination = 38;
	    }
	    break;
	    case 39:
	    {
		Destination = 39;
	    }
	    break;
	    case 40:
	    {
		Destination = 40;
	    }
	    break;
	    case 41:
	    {
		Destination = 41;
	    }
	    break;
	    case 42:
	    {
		Destination = 42;
	    }
	    break;
	    case 43:
	    {
		Destination = 43;
	    }
	    break;
	    case 44:
	    {
		Destination = 44;
	    }
	    break;
	    case 45:
	    {
		Destination = 45;
	    }
	    break;
	    case 46:
	    {
		Destination = 46;
	    }
	    break;
	    case 47:
	    {
		Destination = 47;
	    }
	    break;
	    case 58:
	    {
		Destination = 58;
	    }
	    break;
	    case 59:
	    {
		Destination = 59;
	    }
	    break;
	    case 60:
	    {
		Destination = 60;
	    }
	    break;
	    case 61:
	    {
		Destination = 61;
	    }
	    break;
	    case 62:
	    {
		Destination = 62;
	    }
	    break;
	    case 63:
	    {
		Destination = 63;
	    }
	    break;
	    // GSM code 0 is '@' (64), the reverse of the mapping in convertUnicode2GSM.
	    case 0:
	    {
		Destination = 64;
	    }
	    break;
	    case 91:
	    {
		Destination = 196;
	    }
	    break;
	    case 92:
	    {
		Destination = 214;
	    }
	    break;
	    case 94:
	    {
		Destination = 220;
	    }
	    break;
	    case 123:
	    {
		Destination = 228;
	    }
	    break;
	    case 124:
	    {
		Destination = 246;
	    }
	    break;
	    case 126:
	    {
		Destination = 252;
	    }
	    break;
	    // Codes without a case decode to a space rather than throwing.
	    default:
	    {
		Destination = 32;
	    }
	    break;
	}
	
	return(Destination);
    }
    
    
    /**
     * Packs 7-bit codes into octets, low bits first. For "Hi" (72, 105) the first octet is 72 +
     * ((105 << 7) & 255) = 200 (0xC8) and the second 105 >>> 1 = 52 (0x34). An empty input gives
     * an empty array.
     */
    public static byte[] compress(byte[] inSource)
    {
	// Output length is the bit count divided by 8, rounded up: 2 codes use 14 bits, giving 2
	// octets; 8 codes use 56 bits, giving 7.
	int DestinationLength = inSource.length * 7 / 8;
	if (inSource.length * 7 % 8 != 0)
	{
	    DestinationLength++;
	}
	
	byte[] Destination = new byte[DestinationLength];
	
	int SourceElement = 0;
	int DestinationElement;
	int BitFields = 0;
	
	// Pack the 7-bit characters into consecutive octets
	for (DestinationElement = 0; DestinationElement < Destination.length; DestinationElement++)
	{
	    // The current code is shifted right by the bits already stored in earlier octets, leaving
	    // its remaining bits at the bottom.
	    Destination[DestinationElement] = (byte) ((inSource[SourceElement] & 127) >>> BitFields);
	    BitFields++;
	    
	    if (SourceElement+1 < inSource.length)
	    {
		// Precedence makes this (next << (8 - BitFields)) & 255: the low BitFields bits of the
		// next code fill the top of the octet.
		Destination[DestinationElement] = (byte) (Destination[DestinationElement] + (inSource[SourceElement +1] << 8 - BitFields & 255));
	    }
	    
	    // After seven octets all 56 bits of eight codes are used, and the eighth code went
	    // entirely into high bits, so it is skipped.
	    if (BitFields < 7)
	    {
		SourceElement++;
	    }
	    else
	    {
		BitFields = 0;
		SourceElement = SourceElement + 2;
	    }
	}
	
	return(Destination);
    }
    
    
    
    /**
     * Parses a received PDU given as hex text starting with the service-centre length octet. It
     * returns "number DD.MM.YY hh:mm:ss +zz >text". The string must be long enough for each fixed
     * offset, otherwise substring throws.
     */
    public static String getSMSText(String inSourceArray)
    {
	String FlowStamp;
	String DialNumber;
	String StampDate, StampTime, StampTimeZone;
	
	String FlowLength = "";
	String Destination = "";
	
	String TempValue = "";
	String TempDate = "";
	String TempTime = "";
	
	String SMSCLengthString = inSourceArray.substring(0,2);
	int SMSCLength = Integer.parseInt(SMSCLengthString, 16);
	
	int SMSCNumberLength = 3 + (SMSCLength * 2);
	String SMSCNumber = inSourceArray.substring(0, SMSCNumberLength);
	
	// Index just past the service-centre field: the length octet counts octets, each taking two
	// hex characters, e.g. "07" puts the first TPDU octet at 16.
	int SMSCTypLength = 2 + (SMSCLength * 2);
	FlowStamp = inSourceArray.substring(SMSCTypLength, SMSCTypLength + 2);
	
	// The sender's digit count follows the first TPDU octet; with the example above it sits at
	// characters 18 to 19.
	int DestinationLengthFlow = SMSCTypLength + 2;
	FlowLength = inSourceArray.substring(DestinationLengthFlow, DestinationLengthFlow + 2);
	
	int DestinationLength = Integer.parseInt(FlowLength, 16);
	// This makes the value the number of hex characters holding digits, e.g. 11 digits occupy 12
	// characters.
	DestinationLength += DestinationLength % 2; // An odd number of digits is padded with F
	
	// Looks only at the second hex character of the type octet. If it is '1', length, type and
	// digits go to decodeAddressField so "91" can become "+".
	if (inSourceArray.substring(DestinationLengthFlow+3, DestinationLengthFlow+4).compareTo("1") == 0)
	{
	    DialNumber = inSourceArray.substring(DestinationLengthFlow, (DestinationLengthFlow + DestinationLength + 4));
	    Destination = decodeAddressField(DialNumber);
	}
	else
	{
	    // Otherwise the type octet is cut out and only the length plus the digits are passed on.
	    DialNumber = inSourceArray.substring(DestinationLengthFlow, DestinationLengthFlow + 2) + inSourceArray.substring(DestinationLengthFlow + 4, DestinationLengthFlow + 4 + DestinationLength);
	    Destination = decodeAddressField(DialNumber);
	}
	
	// Two length characters, two type characters and the digits precede the next field; with 11
	// digits this is 18 + 12 + 4 = 34.
	int ProtIdentify = DestinationLengthFlow + DestinationLength + 4;
	int Coding = ProtIdentify + 2;	
	FlowStamp = inSourceArray.substring(Coding, Coding + 2);
	
	int TimeStamp = Coding + 2;
	// The time stamp is seven semi-octet pairs (14 characters); the earlier values in FlowStamp
	// are overwritten here.
	FlowStamp = inSourceArray.substring(TimeStamp, TimeStamp + 14);
	
	// Time stamp resolve
	TempValue = new StringBuffer().append(FlowStamp.substring(1, 2)).append(FlowStamp.substring(0, 1)).toString();
	// Each pair is swapped back and the date is built as day, month, year separated by dots.
	TempDate = new StringBuffer().append(FlowStamp.substring(3, 4)).append(FlowStamp.substring(2, 3)).append(".").append(TempValue).toString();
	StampDate = new StringBuffer().append(FlowStamp.substring(5, 6)).append(FlowStamp.substring(4, 5)).append(".").append(TempDate).toString();
	
	TempValue = new StringBuffer().append(FlowStamp.substring(11, 12)).append(FlowStamp.substring(10, 11)).toString();
	// Hours, minutes and seconds are swapped the same way and joined with colons.
	TempTime = new StringBuffer().append(FlowStamp.substring(9, 10)).append(FlowStamp.substring(8, 9)).append(":").append(TempValue).toString();
	StampTime = new StringBuffer().append(FlowStamp.substring(7, 8)).append(FlowStamp.substring(6, 7)).append(":").append(TempTime).toString();
	
	// The zone pair is only swapped and later printed after '+', with no further conversion of its
	// value.
	StampTimeZone =  new StringBuffer().append(FlowStamp.substring(13, 14)).append(FlowStamp.substring( 12, 13)).toString();
	
	TimeStamp = TimeStamp + 14;
	DestinationLength = Integer.parseInt(inSourceArray.substring(TimeStamp, TimeStamp + 2), 16);
	
	int MsgorigLength = TimeStamp + 2;
	// Everything after the user-data length octet is treated as packed text.
	String MessageToDecode = inSourceArray.substring(MsgorigLength, inSourceArray.length());
	
	int SynElement = 0;
	byte[] SynArray = new byte[MessageToDecode.length() / 2];
	while (SynElement < MessageToDecode.length() / 2)
	{
	    // Each two hex characters become one octet. An odd trailing character is dropped by the
	    // integer division.
	    byte TempByte = (byte) (255 & Integer.parseInt(MessageToDecode.substring(SynElement * 2, SynElement * 2 + 2), 16));
	    SynArray[SynElement] = TempByte;
	    SynElement++;
	}
	
	MessageToDecode = expand(SynArray);
	
	// Joins the decoded fields with spaces and puts '>' right before the text.
	return(new StringBuffer().append(Destination).append(" ").append(StampDate).append(" ").append(StampTime).append(" +").append(StampTimeZone).append(" ").append(">").append(MessageToDecode).toString());
    }
    
    
    /**
     * Unpacks 7-bit codes from octets and maps each through convertGSM2Unicode. For 0xC8 0x34 it
     * yields "Hi"; n octets give n + n/7 characters.
     */
    public static String expand(byte[] inSourceArray)
    {
	byte[] SourceArray;
	String MessageBuffer = "";
	
	// The copy is shifted by one so that Element - 1 is the zero-based octet position used for the
	// shift amounts.
	SourceArray = new byte[inSourceArray.length + 1];
	
	for (int Element = 1; Element < SourceArray.length; Element++)
	{
	    SourceArray[Element] = inSourceArray[Element-1];
	}
	
	int InsChar;
	
	InsChar = 0;
	
	// Unpack the 7-bit characters; every seventh octet carries an extra character
	for (int Element = 1; Element < SourceArray.length; Element++)
	{
	    // Precedence gives (255 & (octet << shift)) | carry: the octet's low bits move up to sit
	    // above the bits carried from the previous octet.
	    InsChar = 255 & SourceArray[Element] << ((Element -1) % 7) | InsChar;
	    InsChar = InsChar & 127;
	    
	    MessageBuffer = new StringBuffer().append(MessageBuffer).append(convertGSM2Unicode(InsChar)).toString();
	    
	    // The seventh octet of each group of seven (shift 6) holds a complete extra code in its
	    // top seven bits, so it is emitted at once and the carry cleared.
	    if ((Element-1) % 7 == 6)
	    {
		InsChar = SourceArray[Element] >>> 1 & 127;
		MessageBuffer = new StringBuffer().append(MessageBuffer).append(convertGSM2Unicode(InsChar)).toString();
		
		InsChar = 0;
	    }
	    else
	    {
		// Otherwise the octet's high bits not yet used, 255 & ((octet & 255) >>> (7 - shift)), are
		// kept as the low bits of the next code.
		InsChar = 255 & (255 & SourceArray[Element]) >>> 7 - (Element - 1) % 7;
	    }
	    
	}
	
	return(MessageBuffer);
    }
    
    /**
     * Renders each byte as two uppercase hex characters, high nibble first, e.g. 0xF5 gives 'F',
     * '5'; the result is twice the input length.
     */
    public static char[] toHexString(byte[] inSourceArray)
    {
	char[] Destination = new char[inSourceArray.length *2];
	
	int ElementString = 0;
	int ElementBytes = 0;
	
	while (ElementBytes < inSourceArray.length)
	{
	    
	    // Masking with 0xF0 removes sign extension from the byte promotion, so the value is always
	    // one of the 16 cases.
	    switch (inSourceArray[ElementBytes] & 0xF0)
	    {
		case 0:
		{
		    Destination[ElementString] = '0';
		}
		break;
		
		case 16:
		{
		    Destination[ElementString] = '1';
		}
		break;
		
		case 32:
		{
		    Destination[ElementString] = '2';
		}
		break;
		
		case 48:
		{
		    Destination[ElementString] = '3';
		}
		break;
		
		case 64:
		{
		    Destination[ElementString] = '4';
		}
		break;
		
		case 80:
		{
		    Destination[ElementString] = '5';
		}
		break;
		
		case 96:
		{
		    Destination[ElementString] = '6';
		}
		break;
		
		case 112:
		{
		    Destination[ElementString] = '7';
		}
		break;
		
		case 128:
		{
		    Destination[ElementString] = '8';
		}
		break;
		
		case 144:
		{
		    Destination[ElementString] = '9';
		}
		break;
		
		case 160:
		{
		    Destination[ElementString] = 'A';
		}
		break;
		
		case 176:
		{
		    Destination[ElementString] = 'B';
		}
		break;
		
		case 192:
		{
		    Destination[ElementString] = 'C';
		}
		break;
		
		case 208:
		{
		    Destination[ElementString] = 'D';
		}
		break;
		
		case 224:
		{
		    Destination[ElementString] = 'E';
		}
		break;
		
		case 240:
		{
		    Destination[ElementString] = 'F';
		}
		break;
	    }
	    
	    
	    ElementString++;
	    
	    // The low nibble is handled the same way after ElementString has moved to the second
	    // character of the pair.
	    switch (inSourceArray[ElementBytes] & 0x0F)
	    {
		case 0:
		{
		    Destination[ElementString] = '0';
		}
		break;
		
		case 1:
		{
		    Destination[ElementString] = '1';
		}
		break;
		
		case 2:
		{
		    Destination[ElementString] = '2';
		}
		break;
		
		case 3:
		{
		    Destination[ElementString] = '3';
		}
		break;
		
		case 4:
		{
		    Destination[ElementString] = '4';
		}
		break;
		
		case 5:
		{
		    Destination[ElementString] = '5';
		}
		break;
		
		case 6:
		{
		    Destination[ElementString] = '6';
		}
		break;
		
		case 7:
		{
		    Destination[ElementString] = '7';
		}
		break;
		
		case 8:
		{
		    Destination[ElementString] = '8';
		}
		break;
		
		case 9:
		{
		    Destination[ElementString] = '9';
		}
		break;
		
		case 10:
		{
		    Destination[ElementString] = 'A';
		}
		break;
		
		case 11:
		{
		    Destination[ElementString] = 'B';
		}
		break;
		
		case 12:
		{
		    Destination[ElementString] = 'C';
		}
		break;
		
		case 13:
		{
		    Destination[ElementString] = 'D';
		}
		break;
		
		case 14:
		{
		    Destination[ElementString] =  'E';
		}
		break;
		
		case 15:
		{
		    Destination[ElementString] = 'F';
		}
		break;
	    }
	    
	    ElementBytes++;
	    ElementString++;
	    
	}
	
	return(Destination);
    }
    
    
    
}
