/*
 * Turns a command-line argument into a numeric command for the static TestRadio.testRadio instance
 * in this JVM.
 */
import avid.TestRadio;

//-------------------------------------------------------------------------------------------------
// TestRadioCmd - send a command to the running TestRadio
//-------------------------------------------------------------------------------------------------

public class TestRadioCmd {

	public static void main(String[] args) {
		// With no arguments, only the usage line is printed.
		if(args.length>=1) {
			if(TestRadio.testRadio!=null) {
				try {
					// Text that is not a number, such as "abc", makes parseInt throw; the catch
					// below prints that message.
					int cmd = Integer.parseInt(args[0]);					
					System.out.println("TestRadioCmd: Executing command " + cmd);
					// The whole args array is forwarded, command number included, so extra options
					// arrive from index 1 on.
					TestRadio.testRadio.onCommand(cmd,args);
				}
				catch(Exception ex) {
					System.out.println("TestRadioCmd Exception: " + ex.getMessage());
				}
			}
			else {
				System.out.println("Error - TestRadio is not running");
			}
		}
		else {
			System.out.println("Usage - TestRadioCmd num [options]");
		}
	}
}
