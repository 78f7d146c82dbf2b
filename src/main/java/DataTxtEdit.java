/*
 * One-off converter for a UTF-8 tab-separated text file. A line with exactly three fields whose
 * middle field looks like "L<digits> sound <digits>" gets that field rewritten in compact form,
 * e.g. "L3 sound 7" becomes "L307". Every other line is copied unchanged. Each rewritten line is
 * printed first, and the result goes to dataedited.txt.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class DataTxtEdit {
	public static void main(String[] arguments) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\java\\eclipse\\ChineseVocab\\sound\\data.txt"), "UTF-8"));
		String line;
		StringBuilder result = new StringBuilder();
		while ( (line = r.readLine()) != null ) {
			// Runs of tabs count as one separator, so rewritten lines are rejoined with single
			// tabs.
			String[] chunks = line.split("\t+");
			if (chunks.length != 3 || !chunks[1].matches("L\\d+ sound\\s*\\d+")) {
				result.append(line);
				result.append('\n');
				continue;
			}
			System.out.println( line );
			String sound = chunks[1];
			int start1 = 0;
			// The regex check guarantees the digit runs that these scans rely on, so none of them
			// runs past the end of the string.
			while ( sound.charAt(start1) < '0' || sound.charAt(start1) > '9' ) {
				start1++;
			}
			
			int end1 = start1;
			while (sound.charAt(end1) >= '0' && sound.charAt(end1) <= '9') {
				end1++;
			}
			
			int start2 = end1;
			while ( sound.charAt(start2) < '0' || sound.charAt(start2) > '9' ){
				start2++;
			}
			
			int end2 = start2;
			// Simply moves end2 to the string length, so the second number is the rest of the
			// field; trailing whitespace would make parseInt fail.
			while (end2 < sound.length()) {
				end2++;
			}
			
			String num1 = sound.substring(start1, end1);
			int num2 = Integer.parseInt(sound.substring(start2, end2));
			
			// The second number is zero-padded to two digits; a value of 100 or more keeps all its
			// digits.
			String soundNew = String.format("L%s%02d", num1, num2);
			line = chunks[0] + "\t" + soundNew + "\t" + chunks[2];
			
			result.append(line);
			result.append('\n');
		}
		r.close();
		Writer writer = new OutputStreamWriter(new FileOutputStream("dataedited.txt"), "UTF-8");
		writer.write(result.toString());
		writer.close();
	}
}
