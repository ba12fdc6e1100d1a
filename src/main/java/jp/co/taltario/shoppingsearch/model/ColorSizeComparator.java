/*
 * Sorts colour and size entries into the order of a reference list of pattern names.
 */
package jp.co.taltario.shoppingsearch.model;

import java.util.Comparator;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.ColorSize;

/**
 * パターン名の組み合わせ一覧の順にColorSizeを並べる
 */
public class ColorSizeComparator implements Comparator<ColorSize> {

    /**
     * すべてのパターン組み合わせ(「ブラック%%%L」など)
     */
    private List<String> allPatterns;

    public ColorSizeComparator(List<String> allPatterns) {
        this.allPatterns = allPatterns;
    }

    /**
     * A pattern name that is not in the list has the position -1 and comes first.
     */
    @Override
    public int compare(ColorSize colorSize1, ColorSize colorSize2) {
        // Positions come from indexOf, so a duplicated name takes its first position. With the
        // list [A, B], an entry named B sorts after A, and an unlisted entry sorts before both.
        return Integer.compare(allPatterns.indexOf(colorSize1.getPatternName()),
                allPatterns.indexOf(colorSize2.getPatternName()));
    }
}
