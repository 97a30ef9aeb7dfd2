import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Stand-in for ted, the SNAP board shell's text editor, as M2MApp's E command runs it:
 * <code>new ted(in, out, err, {fileName})</code> edits the file and returns when done.
 * <P>It shows the file with line numbers and reads commands, one a line:
 * <code>N text</code> replaces line N with text, <code>a text</code> appends a line,
 * <code>l</code> lists the file again, <code>w</code> writes the file back and ends,
 * <code>q</code> (or the end of the input) ends without writing.
 */
public class ted
{
	PrintStream out;

	/// The lines of the file being edited
	Vector lines = new Vector();

	public ted(InputStream in, PrintStream out, PrintStream err, String[] args) throws IOException
	{
		this.out = out;
		if (args.length < 1)
		{
			err.println("Usage: ted file");
			return;
		}
		File file = new File(args[0]);

		String lineEnd = "\n";
		if (file.exists())
		{
			String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
			if (text.indexOf("\r\n") >= 0)
				lineEnd = "\r\n";
			String[] parts = text.split("\r?\n", -1);
			for (int i = 0; i < parts.length; i++)
				if (i < parts.length - 1 || parts[i].length() > 0)
					lines.addElement(parts[i]);
		}
		else
			out.println("New file " + args[0]);

		list();
		String help = "Commands: N text = replace line N, a text = append a line, l = list, w = write and quit, q = quit";
		out.println(help);

		String line;
		while (true)
		{
			out.print("ted> ");
			out.flush();
			if ((line = readLine(in)) == null || line.trim().equals("q"))
			{
				out.println("File not written");
				return;
			}

			String cmd = line.trim();
			if (cmd.equals("w"))
			{
				StringBuffer text = new StringBuffer();
				for (int i = 0; i < lines.size(); i++)
					text.append((String) lines.elementAt(i)).append(lineEnd);
				Files.write(file.toPath(), text.toString().getBytes("ISO-8859-1"));
				out.println("Wrote " + lines.size() + " lines to " + args[0]);
				return;
			}
			else if (cmd.equals("l"))
				list();
			else if (cmd.equals("a") || cmd.startsWith("a "))
			{
				lines.addElement(textAfterWord(line));
				show(lines.size());
			}
			else
			{
				int n = 0;
				try
				{
					n = Integer.parseInt(cmd.split("\\s+")[0]);
				}
				catch (NumberFormatException e)
				{
				}
				if (n >= 1 && n <= lines.size())
				{
					lines.setElementAt(textAfterWord(line), n - 1);
					show(n);
				}
				else
					out.println(help);
			}
		}
	}

	/**
	 * Print all lines with their numbers
	 */
	void list()
	{
		for (int i = 1; i <= lines.size(); i++)
			show(i);
	}

	void show(int n)
	{
		out.println(n + ": " + lines.elementAt(n - 1));
	}

	/**
	 * @return the line's text after its first word and the one blank that follows it
	 */
	static String textAfterWord(String line)
	{
		String s = line.replaceFirst("^\\s+", "");
		int i = s.indexOf(' ');
		return (i < 0 ? "" : s.substring(i + 1));
	}

	/**
	 * Read one line byte by byte, so nothing after it is taken from the caller's input
	 *
	 * @return the line without its end, or null at the end of the input
	 */
	static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer(80);
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				sb.append((char) c);
		}
		return (c == -1 && sb.length() == 0 ? null : sb.toString());
	}
}
