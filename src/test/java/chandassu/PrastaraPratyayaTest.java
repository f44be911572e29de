/*
 * Has PrastaraPratyaya write the prastara and lakshana files for four aksharas into a temporary
 * folder, reads them back as UTF-8 lines and checks there are 2^4 = 16 rows, each numbered k and
 * holding the pattern whose uddishta is k.
 */
package chandassu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrastaraPratyayaTest {

	@TempDir
	Path folder;

	@Test
	void writesAllPatternsOfFourAksharasInUddishtaOrder() throws Exception {
		PrastaraPratyaya prastara = new PrastaraPratyaya();
		prastara.PrintPrastaraPratyaya(4, folder + "/");
		prastara.PrintPrastaraPratyayaLakshana(4, folder + "/");
		List<String> patterns = Files.readAllLines(folder.resolve("prastara_4.txt"), StandardCharsets.UTF_8);
		List<String> lakshana = Files.readAllLines(folder.resolve("lakshana_4.txt"), StandardCharsets.UTF_8);
		assertEquals(16, patterns.size());
		assertEquals(16, lakshana.size());
		for (int k = 1; k <= 16; k++) {
			// A row is number, tab, pattern, with one mark an akshara.
			String[] row = patterns.get(k - 1).split("\t");
			// Uddishta: 1 plus 2^i for each laghu at place i from the left.
			int uddishta = 1;
			for (int i = 0; i < 4; i++) {
				// For example UUUU gives 1 + 1 + 2 + 4 + 8 = 16, the last row, and a pattern with
				// no U gives 1, the first.
				uddishta += row[1].charAt(i) == 'U' ? 1 << i : 0;
			}
			assertEquals(String.valueOf(k), row[0]);
			assertEquals(k, uddishta);
		}
		assertEquals("1\t————", patterns.get(0));
		assertEquals("16\tUUUU", patterns.get(15));
		assertEquals("1\tಮ ಗ\t8 ಮಾತ್ರೆ", lakshana.get(0));
		assertEquals("6\tಜ ಗ\t6 ಮಾತ್ರೆ", lakshana.get(5));
	}
}
