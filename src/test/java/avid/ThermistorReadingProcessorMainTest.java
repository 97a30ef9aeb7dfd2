package avid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ThermistorReadingProcessor's main: converts the A/D values typed at its prompt.
 */
public class ThermistorReadingProcessorMainTest
{
	@Test
	public void typedReadingsAreConverted() throws Exception
	{
		try (BenchProgram p = new BenchProgram(null, "com.brivonia.avidirector.iodevice.ThermistorReadingProcessor"))
		{
			// Half scale: R = RFIX = 10000, between 75 (10501) and 81 (9078) in the table
			p.type("2048");
			p.expect("Ain=2048 Temp=77.11");

			// Not a number: logged, and the next reading is still converted
			p.type("abc");
			p.expect("NumberFormatException");
			p.type("1000");
			// Lower A/D values read hotter: 1000 gives 127.48 and 2048 gives 77.11.
			p.expect("Ain=1000 Temp=127.48");

			// An empty line ends the program (with exit code 1, as the code has it)
			p.type("");
			assertEquals(1, p.exitCode());
		}
	}
}
