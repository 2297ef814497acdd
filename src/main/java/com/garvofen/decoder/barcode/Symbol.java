/*
 * Decodes one four-element barcode symbol from measured bar pixel widths. After init allocates the
 * working arrays, set stores the four bars, resets the best-match record and finds the smallest
 * bar. hasValidDataForReconstruction screens the width proportions. reconstruct turns pixel widths
 * into whole module widths that always total 7 and writes them to each bar's barWidth. The
 * tryToDecode methods then compare those widths and the bars' colors against the ten rows of width
 * tables 1 to 3, read in either direction, and every pass feeds collectStatistics, which keeps the
 * symbol, table, direction and error of the lowest-error match since the last reset.
 */
package com.garvofen.decoder.barcode;

import com.garvofen.decoder.compatibility.AdvMath;
import com.garvofen.decoder.specifications.barcode.SymbolsEncoding;

class Symbol implements ScannerConfiguration, SymbolsEncoding {
	/**
	 * Pixel width and position of the narrowest bar, set by setSmallestBarAttributes; on a tie the
	 * first such bar is kept.
	 */
	protected int SmallestBarPixelWidth;
	protected int SmallestBarIndex;
	/**
	 * The four bars in scan order; every method here indexes 0 to 3, and set writes into this
	 * array without allocating it, so init must run first.
	 */
	protected Bar[] elements;
	/**
	 * Best match so far, written only by collectStatistics: table number, symbol row, read
	 * direction and its error; ErrorAmount also serves as the acceptance limit for the next match.
	 */
	protected int ElementWidthTableNumber;
	protected int SymbolLikeNumber;
	protected boolean directionForward;
	protected int ErrorAmount;
	/**
	 * Working buffers for reconstruct: integer module widths (0 means not yet decided) and the
	 * scaled float widths they are derived from.
	 */
	private int[] CurrentIndexValues;
	private float[] CurrentFloatIndexValues;

	protected void init() {
		elements = new Bar[4];
		CurrentFloatIndexValues = new float[4];
		CurrentIndexValues = new int[4];
	}

	protected void set(final Bar bar0, final Bar bar1, final Bar bar2,
			final Bar bar3) {
		elements[0] = bar0;
		elements[1] = bar1;
		elements[2] = bar2;
		elements[3] = bar3;
		// Resetting here means a new symbol's first match is judged only against the 20000 limit,
		// not against the previous symbol's error.
		resetStatistics();
		setSmallestBarAttributes();
	}

	protected boolean hasValidDataForReconstruction() {
		/*
		 * Count of bars close to the smallest bar. All deviations here and
		 * after are calculated by method a/b>0.9
		 */
		int deviation = 0;
		// Index of the last bar not within about 10% of the smallest; for positive widths the
		// smallest bar counts itself with ratio 1, so deviation is at least 1.
		int NotMinElementIndex = 0;
		for (int i = 0; i <= 3; i++) {
			if ((float) SmallestBarPixelWidth / elements[i].pixelWidth > 0.9f) {
				deviation++;
			} else {
				NotMinElementIndex = i;
			}
		}
		/*
		 * Two bars are close to the smallest one: the other wide bar must not
		 * be close to any other bar
		 */
		if (deviation == 2) {
			// With two near-minimal bars, the last wide bar must differ by more than about 10%
			// either way (ratio outside 0.9 to 1/0.9) from every other bar, including the other
			// wide one.
			for (int i = 0; i < 4; i++) {
				float divResult = (float) elements[NotMinElementIndex].pixelWidth
						/ (float) elements[i].pixelWidth;

				if ((divResult > 0.9f) && (divResult < 1.1111112f)
						&& i != NotMinElementIndex) {
					return false;
				}
			}
			return true;
		}

		/* Three bars are close to the smallest one: the fourth must be wide */
		if (deviation == 3) {
			// Example: smallest 10 px and fourth 25 px give 2.5, below 3, so the set is rejected;
			// 30 px would pass.
			if ((float) elements[NotMinElementIndex].pixelWidth
					/ SmallestBarPixelWidth < 3)
				return false;
		}

		/* All bars have nearly the same width */
		if (deviation == 4) {
			return false;
		}

		return true;
	}

	/**
	 * Needs SmallestBarIndex from set or prepare. The smallest bar is fixed at one module, the
	 * others are rounded and clamped to 1 to 4, and the last undecided middle bar takes the
	 * remainder, so the four barWidth values sum to 7.
	 */
	protected void reconstruct() {
		int Sigma = 0;
		int i = 0;

		// Widths descale to Integer scale
		CurrentIndexValues[0] = 0;
		CurrentIndexValues[1] = 0;
		CurrentIndexValues[2] = 0;
		CurrentIndexValues[3] = 0;
		CurrentFloatIndexValues[0] = elements[0].pixelWidth;
		CurrentFloatIndexValues[1] = elements[1].pixelWidth;
		CurrentFloatIndexValues[2] = elements[2].pixelWidth;
		CurrentFloatIndexValues[3] = elements[3].pixelWidth;

		/*
		 * Calculation of Sum and of the defect of the smallest bar against the
		 * average module width
		 */
		float Delta;
		float Sum = CurrentFloatIndexValues[0] + CurrentFloatIndexValues[1]
				+ CurrentFloatIndexValues[2] + CurrentFloatIndexValues[3];
		float Sum_1 = Sum - CurrentFloatIndexValues[SmallestBarIndex];
		/* The sign depends on whether the smallest bar is at an odd position */
		int signbit = SmallestBarIndex % 2;
		// Nu is the smallest bar's excess over one average module (Sum/7), negated when it sits at
		// an odd position; the 0.5 dead zone below ignores sub-pixel differences.
		float Nu = (signbit * -2 + 1)
				* (CurrentFloatIndexValues[SmallestBarIndex] - Sum / 7);
		if (Nu > 0.5) {
			Delta = Nu - 0.5f;
		} else if (Nu < -0.5) {
			Delta = Nu + 0.5f;
		} else {
			Delta = 0;
		}

		/* Big Deltas detection and positional corrections (x2) */
		if (Delta != 0) {
			// Moving even positions down and odd positions up by the same Delta keeps the total
			// unchanged while pulling the smallest bar toward one module. Example: widths 14, 8,
			// 20, 28 (Sum 70, smallest at 1): Nu = -(8-10) = 2, Delta = 1.5, widths become 12.5,
			// 9.5, 18.5, 29.5.
			CurrentFloatIndexValues[0] -= Delta;
			CurrentFloatIndexValues[1] += Delta;
			CurrentFloatIndexValues[2] -= Delta;
			CurrentFloatIndexValues[3] += Delta;
		}

		// Sum_1 was taken before the shift; with Delta 0 this scales the other three to total six
		// times the smallest, making it one module of seven. In the example t = 9.5*6/62, about
		// 0.919.
		float t = (CurrentFloatIndexValues[SmallestBarIndex] * 6.f / Sum_1);
		/* Determination of single downscale multiplier */
		for (i = 0; i < 4; i++) {
			if (i != SmallestBarIndex) {
				CurrentFloatIndexValues[i] *= t;
			}
		}
		/*
		 * Calculation of last Index element. By total sum of passed indexes and
		 * target sum = 7
		 */
		CurrentIndexValues[SmallestBarIndex] = 0x01;
		// Skipped when the smallest bar is last, since its value is already 1.
		if (CurrentIndexValues[3] == 0) {
			float DeltaSum = CurrentFloatIndexValues[0]
					+ CurrentFloatIndexValues[1] + CurrentFloatIndexValues[2]
					+ CurrentFloatIndexValues[3];
			CurrentIndexValues[3] = AdvMath
					.round(CurrentFloatIndexValues[3] * 7 / DeltaSum);
			if (CurrentIndexValues[3] < 1) {
				CurrentIndexValues[3] = 1;
			}
			if (CurrentIndexValues[3] > 4) {
				CurrentIndexValues[3] = 4;
			}
			/* Recalculation of previous element values */
			float DeltaResult = (CurrentFloatIndexValues[0]
					+ CurrentFloatIndexValues[1] + CurrentFloatIndexValues[2]);

			// Rescales the first three floats to total (7 - I3)/I3 times the last one, i.e. the
			// leftover modules at the module size implied by I3.
			float Difference = (CurrentFloatIndexValues[3] * (7 - CurrentIndexValues[3]))
					/ (CurrentIndexValues[3] * DeltaResult);
			CurrentFloatIndexValues[0] *= Difference;
			CurrentFloatIndexValues[1] *= Difference;
			CurrentFloatIndexValues[2] *= Difference;
		}
		/* First indexelement reconstruction based on Sum = 7 */
		if (CurrentIndexValues[0] == 0) {
			float DeltaSum = CurrentFloatIndexValues[1]
					+ CurrentFloatIndexValues[2] + CurrentFloatIndexValues[3]
					+ CurrentFloatIndexValues[0];
			CurrentIndexValues[0] = AdvMath
					.round(((7 * CurrentFloatIndexValues[0]))
							/ (DeltaSum));
			if (CurrentIndexValues[0] < 1) {
				CurrentIndexValues[0] = 1;
			}
			if (CurrentIndexValues[0] > 4) {
				CurrentIndexValues[0] = 4;
			}
			/* Sum correction */
			Sigma = CurrentIndexValues[0] + CurrentIndexValues[1]
					+ CurrentIndexValues[2] + CurrentIndexValues[3];
			// Caps the decided values at 6 so at least one module remains; e.g. I0 = 4, I1 = 1, I3
			// = 3 gives Sigma 8 and I0 becomes 2, leaving I2 = 1.
			if (Sigma > 6) {
				CurrentIndexValues[0] = CurrentIndexValues[0]
						- ((Sigma - 7) + 1);
			}
			/* Recalculation of previous element values */
			if ((CurrentIndexValues[1] == 0)
					&& (CurrentIndexValues[2] == 0)) {
				// Reached only with the smallest bar at 3; the other floats are rescaled to share
				// 7 - I0 modules at the module size implied by bar 0.
				DeltaSum = CurrentFloatIndexValues[1]
						+ CurrentFloatIndexValues[2]
						+ CurrentFloatIndexValues[3];
				t = (CurrentFloatIndexValues[0] * (7 - CurrentIndexValues[0]))
						/ (CurrentIndexValues[0] * DeltaSum);
				CurrentFloatIndexValues[1] *= t;
				CurrentFloatIndexValues[2] *= t;
				CurrentFloatIndexValues[3] *= t;
			}
		}
		/*
		 * Reconstruction of the two middle bars
		 */
		if (CurrentIndexValues[1] != 0) {
			// When the smallest bar is in the middle, its partner is the remainder of 7.
			CurrentIndexValues[2] = 7 - CurrentIndexValues[0]
					- CurrentIndexValues[3] - CurrentIndexValues[1];
		} else {
			if (CurrentIndexValues[2] != 0) {
				CurrentIndexValues[1] = 7 - CurrentIndexValues[0]
						- CurrentIndexValues[3] - CurrentIndexValues[2];
			} else {
				// Otherwise bar 1 is the rounded module count of bars 0 and 1 together minus bar
				// 0, clamped to 1 to 4 and capped like bar 0 above, and bar 2 takes the remainder.
				Sum = CurrentFloatIndexValues[0]
						+ CurrentFloatIndexValues[1];
				CurrentIndexValues[1] = AdvMath
						.round(Sum * 7 / (Sum + CurrentFloatIndexValues[2] + CurrentFloatIndexValues[3]));
				CurrentIndexValues[1] -= CurrentIndexValues[0];
				if (CurrentIndexValues[1] < 1) {
					CurrentIndexValues[1] = 1;
				}
				if (CurrentIndexValues[1] > 4) {
					CurrentIndexValues[1] = 4;
				}
				Sigma = CurrentIndexValues[0] + CurrentIndexValues[1]
						+ CurrentIndexValues[3];
				if (Sigma > 6) {
					CurrentIndexValues[1] -= (Sigma - 7) + 1;
				}
				CurrentIndexValues[2] = 7 - CurrentIndexValues[0]
						- CurrentIndexValues[1] - CurrentIndexValues[3];
			}
		}

		elements[0].barWidth = CurrentIndexValues[0];
		elements[1].barWidth = CurrentIndexValues[1];
		elements[2].barWidth = CurrentIndexValues[2];
		elements[3].barWidth = CurrentIndexValues[3];
		return;
	}

	/**
	 * Strict comparison keeps the first of equally narrow bars.
	 */
	private void setSmallestBarAttributes() {
		int min = elements[0].pixelWidth;
		int index = 0;
		for (int i = 1; i < elements.length; i++) {
			if (elements[i].pixelWidth < min) {
				min = elements[i].pixelWidth;
				index = i;
			}
		}
		SmallestBarPixelWidth = min;
		SmallestBarIndex = index;
	}

	/**
	 * Recomputes the smallest bar after widths change, without clearing the best-match record as
	 * set does.
	 */
	protected void prepare() {
		setSmallestBarAttributes();
	}

	/**
	 * Table 3 pairs with color table C and any other number with the A/B color table; numbers
	 * outside 1 to 3 make getSymbolDecodingArray throw.
	 */
	protected void tryToDecodeByTable(final int tableNumber,
			final boolean reverse) {
		if (tableNumber == 3) {
			tryToDecodeByTable(tableNumber, ElementColor_TABLE_C, reverse);
			return;
		}

		tryToDecodeByTable(tableNumber, ElementColor_TABLE_A_B, reverse);
	}

	protected void tryToDecodeBy_A_B_Tables(final boolean reverse) {
		tryToDecodeByTable(1, ElementColor_TABLE_A_B, reverse);
		tryToDecodeByTable(2, ElementColor_TABLE_A_B, reverse);
	}

	protected void tryToDecodeByAllTables(final boolean reverse) {
		tryToDecodeByTable(1, ElementColor_TABLE_A_B, reverse);
		tryToDecodeByTable(2, ElementColor_TABLE_A_B, reverse);
		tryToDecodeByTable(3, ElementColor_TABLE_C, reverse);
	}

	/**
	 * Runs six passes; collectStatistics accepts equal errors, so a tie goes to the later pass and
	 * table 3 with reverse false wins ties.
	 */
	protected void tryToDecodeByAll() {
		tryToDecodeByTable(1, true);
		tryToDecodeByTable(1, false);
		tryToDecodeByTable(2, true);
		tryToDecodeByTable(2, false);
		tryToDecodeByTable(3, true);
		tryToDecodeByTable(3, false);
	}

	private void tryToDecodeByTable(final int tableNumber,
			final byte[][] ColorTable, final boolean reverse) {
		int err;
		int err_min;
		int NumberOfMatches = 0;
		int Symbol = 0;
		float NormError = 100000;
		float NormError_min = 100000;

		final byte[][] ElementWidthTable = getSymbolDecodingArray(tableNumber);
		int Configurator;
		int Base;
		// Base and Configurator set the row index for bar 0 and the step: true walks 0,1,2,3 and
		// false walks 3,2,1,0.
		if (reverse) { // forward decoding
			Base = 0;
			Configurator = 1;
		} else { // backward decoding
			Base = 3;
			Configurator = -1;
		}
		/*
		 * Approximate width of a single module (a symbol is 7 modules wide)
		 */

		float Epsilon = (elements[0].pixelWidth + elements[1].pixelWidth
				+ elements[2].pixelWidth + elements[3].pixelWidth) / 7f;
		NormError_min = 100000;
		err_min = 100000;
		for (Symbol = 0; Symbol < 10; Symbol++) {
			err = 0;
			final byte ElementWidthTable_[] = ElementWidthTable[Symbol];
			final byte ElementColorTable_[] = ColorTable[Symbol];

			// The deltas from the ideal widths (Epsilon times table modules) are signed
			// alternately; NormError becomes the largest jump between neighbouring deltas and only
			// breaks ties between rows of equal error.
			float Delta0 = elements[0].pixelWidth
					- ElementWidthTable_[Base] * Epsilon;
			float Delta1 = -elements[1].pixelWidth
					+ ElementWidthTable_[Base + Configurator] * Epsilon;
			float Delta2 = elements[2].pixelWidth
					- ElementWidthTable_[Base + Configurator * 2] * Epsilon;
			float Delta3 = -elements[3].pixelWidth
					+ ElementWidthTable_[Base + Configurator * 3] * Epsilon;

			if ((Math.abs(Delta0 - Delta1) > Math.abs(Delta1 - Delta2))) {
				NormError = Math.abs(Delta0 - Delta1);
			} else {
				NormError = Math.abs(Delta1 - Delta2);
			}

			if (!(NormError > Math.abs(Delta2 - Delta3))) {
				NormError = Math.abs(Delta2 - Delta3);
			}

			int j = Base;

			// A width mismatch on the smallest bar sets err to 100000, ruling the row out; other
			// mismatches add the module difference, doubled above 1 (off by 2 adds 4); each color
			// mismatch adds 4.
			for (int i = 0; i < 4; i++) {
				if (elements[i].barWidth != ElementWidthTable_[j]) {
					if (SmallestBarIndex == i) {
						err = 100000;
					} else {
						int temp_err = Math.abs(elements[i].barWidth
								- ElementWidthTable_[j]);

						if (temp_err > 1) {
							temp_err *= 2;
						}

						err += temp_err;
					}
				}

				if (elements[i].Color != ElementColorTable_[j]) {
					err += 4;
				}
				j += Configurator;
			}

			// An exact match is reported at once and ends the pass; otherwise a row becomes best
			// only with lower error, or equal error and lower NormError.
			if (err <= err_min) {
				if (err == 0) {
					NumberOfMatches = Symbol;
					collectStatistics(NumberOfMatches, tableNumber, reverse,
							err);
					return;
				}

				if (NormError < NormError_min || err < err_min) {
					err_min = err;
					NumberOfMatches = Symbol;
					NormError_min = NormError;
				}
			}
		}

		// If every row scored over 100000, the defaults (row 0, error 100000) go out, and
		// collectStatistics rejects them because ErrorAmount cannot exceed 20000 after a reset.
		collectStatistics(NumberOfMatches, tableNumber, reverse, err_min);
		return;
	}

	protected byte[][] getSymbolDecodingArray(final int tableNumber) {
		byte[][] symbolDecodingArray;
		switch (tableNumber) {
		case 1:
			symbolDecodingArray = ElementWidth_TABLE_A;
			break;
		case 2:
			symbolDecodingArray = ElementWidth_TABLE_B;
			break;
		case 3:
			symbolDecodingArray = ElementWidth_TABLE_C;
			break;

		default:
			throw new IllegalArgumentException("Can't convert " + tableNumber
					+ " to symbol decoding array. Unknown number.");
		}
		return symbolDecodingArray;
	}

	private void collectStatistics(final int NumberOfMatches,
			final int tableNumber, final boolean reverse, final int err) {
		// Using <= lets a later pass with equal error overwrite; directionForward stores the
		// reverse flag as passed.
		if (err <= ErrorAmount) {
			SymbolLikeNumber = NumberOfMatches;
			ElementWidthTableNumber = tableNumber;
			directionForward = reverse;
			ErrorAmount = err;
		}
	}

	protected void resetStatistics() {
		// Acceptance limit for the next match; row errors of 100000 or more never pass it.
		ErrorAmount = 20000;
	}
}
