package chandassu;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import textProcessor.KavanaAramba;

/**
 * Writes the prastara of n aksharas, all 2^n laghu/guru patterns in uddishta order, and their
 * lakshana into a folder, one line per pattern. The lines are streamed, since n goes to 26.
 */
public class PrastaraPratyaya {

	/**
	 * One line per pattern: its uddishta number and its marks, into prastara_n.txt. The folder
	 * ends with a separator.
	 */
	public void PrintPrastaraPratyaya(int aksharaCount, String folder) {
		try (BufferedWriter out = Files.newBufferedWriter(Paths.get(folder + "prastara_" + aksharaCount + ".txt"), StandardCharsets.UTF_8)) {
			for (long uddishta = 1; uddishta <= 1L << aksharaCount; uddishta++) {
				out.write(uddishta + "\t" + nashta(uddishta, aksharaCount));
				out.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One line per pattern, in the same order: its uddishta number, its ganas, its maatras and,
	 * for a khyata vritta, its name, into lakshana_n.txt.
	 */
	public void PrintPrastaraPratyayaLakshana(int aksharaCount, String folder) {
		try (BufferedWriter out = Files.newBufferedWriter(Paths.get(folder + "lakshana_" + aksharaCount + ".txt"), StandardCharsets.UTF_8)) {
			for (long uddishta = 1; uddishta <= 1L << aksharaCount; uddishta++) {
				String laghuGuru = nashta(uddishta, aksharaCount);
				String vritta = KavanaAramba.vrittaHesaru(laghuGuru);
				// A laghu is one maatra and a guru two; each pattern has n aksharas.
				int maatre = 2 * aksharaCount - Long.bitCount(uddishta - 1);
				out.write(uddishta + "\t" + KavanaAramba.ganagalu(laghuGuru) + "\t" + maatre + " ಮಾತ್ರೆ"
						+ (vritta == null ? "" : "\t" + vritta));
				out.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pattern at an uddishta number: the bits of number - 1, lowest first, give the aksharas
	 * from the left, 1 for laghu. So 1 is all guru and 2^n all laghu.
	 */
	private String nashta(long uddishta, int aksharaCount) {
		StringBuilder laghuGuru = new StringBuilder(aksharaCount);
		for (int i = 0; i < aksharaCount; i++) {
			laghuGuru.append(((uddishta - 1) >> i & 1) == 1 ? KavanaAramba.LAGHU : KavanaAramba.GURU);
		}
		return laghuGuru.toString();
	}
}
