/*
 * Turns a "{height,width}" request into concrete target dimensions, picks how many halving
 * resolution levels a decode can drop while still meeting that target, and maps rectangles between
 * full-resolution coordinates and a reduced level. createDecodePlan chains parseAndResolve,
 * selectLevelReduction and reducedDimension. The region methods share checkedEndpoint for overflow
 * checks and reductionDivisor for the allowed level range. Every method is static, keeps no state
 * beyond its immutable result holders, and reports rejected input as JPEG2KException.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.image.ImageScaling;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure sizing logic for JPEG 2000 dimensions and scaling.
 */
final class JPEG2KScaling
{

    /**
     * Largest shift for which 1 << n is still a positive int (2^30), so it caps both the probed
     * levels and reductionDivisor.
     */
    private static final int MAX_SAFE_LEVEL_REDUCTION = 30;
    /**
     * Accepts only unsigned decimal digits inside braces, with optional whitespace around each
     * part, so signs, decimals and missing values fail to match.
     */
    private static final Pattern DIMENSIONS_PATTERN =
        Pattern.compile("^\\s*\\{\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*\\}\\s*$");

    private JPEG2KScaling()
    {
    }

    /**
     * Validates the source size first, then reads height before width, matching the text order. A
     * single zero means "derive from the source aspect ratio", and both zero is rejected.
     */
    static Dimensions parseAndResolve(String text, int sourceWidth, int sourceHeight)
        throws JPEG2KException
    {
        validateSourceDimensions(sourceWidth, sourceHeight);
        if (text == null) {
            throw new JPEG2KException("Dimensions must use {height,width} format");
        }
        Matcher matcher = DIMENSIONS_PATTERN.matcher(text);
        if (!matcher.matches()) {
            throw new JPEG2KException("Dimensions must use {height,width} format");
        }
        long height = parseDimension(matcher.group(1));
        long width = parseDimension(matcher.group(2));
        if (height == 0 && width == 0) {
            throw new JPEG2KException("At least one target dimension must be positive");
        }
        // Example: source 4000 wide by 3000 high with "{0,800}" gives height = 800 * 3000 / 4000 =
        // 600.
        if (height == 0) {
            height = scaleAndRound(width, sourceHeight, sourceWidth);
        }
        else if (width == 0) {
            width = scaleAndRound(height, sourceWidth, sourceHeight);
        }
        // Guards the narrowing casts below, so Dimensions never holds a wrapped value.
        if (height > Integer.MAX_VALUE || width > Integer.MAX_VALUE) {
            throw new JPEG2KException("Resolved dimensions exceed the supported range");
        }
        return new Dimensions((int)height, (int)width);
    }

    /**
     * Returns the largest level in 0..min(maxLevels, 30) at which both ceiling-halved source sides
     * are still at least the target. The decode then never has fewer pixels than requested on
     * either axis.
     */
    static int selectLevelReduction(
        int sourceWidth,
        int sourceHeight,
        Dimensions target,
        int maxLevels)
        throws JPEG2KException
    {
        validateSourceDimensions(sourceWidth, sourceHeight);
        if (target == null || target.width <= 0 || target.height <= 0) {
            throw new JPEG2KException("Target dimensions must be positive");
        }
        if (maxLevels < 0) {
            throw new JPEG2KException("Maximum level reduction cannot be negative");
        }
        int probed = Math.min(maxLevels, MAX_SAFE_LEVEL_REDUCTION);
        // Every level keeps each side at least 1, so a 1x1 target is satisfied by every probed
        // level and the loop is unnecessary.
        if (target.width == 1 && target.height == 1) {
            return probed;
        }
        int selected = 0;
        // Reduced sizes never grow as the level rises, so the first failing level ends the search.
        // Example: 4000x3000 toward 800 wide by 600 high passes level 2 (1000x750) and fails level
        // 3 (500x375), giving 2.
        for (int level = 1; level <= probed; level++) {
            if (reducedDimension(sourceWidth, level) < target.width
                || reducedDimension(sourceHeight, level) < target.height) {
                break;
            }
            selected = level;
        }
        return selected;
    }

    /**
     * Ceiling division by 2^level, so a partial trailing block still counts as one pixel and the
     * result is never zero for positive input.
     */
    static int reducedDimension(int sourceDimension, int levelReduction)
        throws JPEG2KException
    {
        if (sourceDimension <= 0) {
            throw new JPEG2KException("Source dimension must be positive");
        }
        if (levelReduction < 0) {
            throw new JPEG2KException("Level reduction cannot be negative");
        }
        if (levelReduction == 0) {
            return sourceDimension;
        }
        // Any positive int is below 2^31, so the ceiling of dividing it by 2^31 or more is always
        // 1, and this avoids an oversized shift.
        if (levelReduction >= 31) {
            return 1;
        }
        long divisor = 1L << levelReduction;
        // Example: 3000 at level 3 gives (3000 + 7) / 8 = 375; the long arithmetic keeps the added
        // divisor - 1 from overflowing.
        return (int)((sourceDimension + divisor - 1L) / divisor);
    }

    /**
     * Multiplies in long so that a product above Integer.MAX_VALUE is rejected instead of
     * wrapping.
     */
    static int expandDimension(int dimension, int expansionFactor)
        throws JPEG2KException
    {
        if (dimension <= 0 || expansionFactor <= 0) {
            throw new JPEG2KException("Dimension and expansion factor must be positive");
        }
        long expanded = (long)dimension * expansionFactor;
        if (expanded > Integer.MAX_VALUE) {
            throw new JPEG2KException("Expanded dimension exceeds the supported range");
        }
        return (int)expanded;
    }

    /**
     * Restricts levels to 0..30 so 2^level fits in a positive int. Several region methods call it
     * only for this check.
     */
    static int reductionDivisor(int levelReduction)
        throws JPEG2KException
    {
        if (levelReduction < 0 || levelReduction > MAX_SAFE_LEVEL_REDUCTION) {
            throw new JPEG2KException("Level reduction must be between 0 and 30");
        }
        return (int)(1L << levelReduction);
    }

    /**
     * Width times height in long, rejected when the pixel count would not fit in an int.
     */
    static int checkedPixelArea(int width, int height)
        throws JPEG2KException
    {
        if (width <= 0 || height <= 0) {
            throw new JPEG2KException("Image dimensions must be positive");
        }
        long area = (long)width * height;
        if (area > Integer.MAX_VALUE) {
            throw new JPEG2KException("Image pixel area exceeds the supported range");
        }
        return (int)area;
    }

    /**
     * Divides with Java truncation toward zero, so a negative value such as -3 at level 1 gives
     * -1, not -2. With expansionFactor 1 the subtracted term is always 0, because (1 / divisor -
     * 1) / 2 is 0 / 2 or -1 / 2, both 0. Example: value 10, factor 4, level 0 gives 40 - (3 / 2) =
     * 39.
     */
    static int scalePosition(int value, int expansionFactor, int levelReduction)
        throws JPEG2KException
    {
        if (expansionFactor <= 0) {
            throw new JPEG2KException("Expansion factor must be positive");
        }
        long divisor = reductionDivisor(levelReduction);
        long scaled = ((long)value * expansionFactor) / divisor
            - (((expansionFactor / divisor) - 1L) / 2L);
        if (scaled < Integer.MIN_VALUE || scaled > Integer.MAX_VALUE) {
            throw new JPEG2KException("Scaled position exceeds the supported range");
        }
        return (int)scaled;
    }

    /**
     * Origin uses truncating division and size uses ceiling division. Example: bounds (5, 7, 101,
     * 50) at level 1 become (2, 3, 51, 25).
     */
    static RenderedRegion selectedResolutionBounds(
        RenderedRegion levelZeroBounds,
        int levelReduction)
        throws JPEG2KException
    {
        if (levelZeroBounds == null) {
            throw new JPEG2KException("Level-zero bounds cannot be null");
        }
        // Rejects levels above 30 before reducedDimension runs, since that method alone would
        // accept them.
        reductionDivisor(levelReduction);
        return new RenderedRegion(
            scalePosition(levelZeroBounds.x, 1, levelReduction),
            scalePosition(levelZeroBounds.y, 1, levelReduction),
            reducedDimension(levelZeroBounds.width, levelReduction),
            reducedDimension(levelZeroBounds.height, levelReduction));
    }

    /**
     * Scales each coordinate of the region independently with the same rounding as the bounds,
     * rather than proportionally. Example: region (1000, 500, 1001, 200) at level 2 becomes (250,
     * 125, 251, 50).
     */
    static RenderedRegion mapDirectLevelRegion(
        RenderedRegion levelZeroRegion,
        RenderedRegion levelZeroBounds,
        int levelReduction)
        throws JPEG2KException
    {
        if (levelZeroRegion == null || levelZeroBounds == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        reductionDivisor(levelReduction);
        // Besides checking range, these calls reject a non-positive region width or height before
        // any scaling.
        checkedEndpoint(levelZeroRegion.x, levelZeroRegion.width);
        checkedEndpoint(levelZeroRegion.y, levelZeroRegion.height);

        RenderedRegion selectedBounds =
            selectedResolutionBounds(levelZeroBounds, levelReduction);
        int x = scalePosition(levelZeroRegion.x, 1, levelReduction);
        int y = scalePosition(levelZeroRegion.y, 1, levelReduction);
        int width = reducedDimension(levelZeroRegion.width, levelReduction);
        int height = reducedDimension(levelZeroRegion.height, levelReduction);
        long right = checkedEndpoint(x, width);
        long bottom = checkedEndpoint(y, height);
        long boundsRight = checkedEndpoint(
            selectedBounds.x,
            selectedBounds.width);
        long boundsBottom = checkedEndpoint(
            selectedBounds.y,
            selectedBounds.height);
        // Truncated origins and ceiling sizes round differently, so containment is checked again
        // on the reduced values rather than assumed from the level-zero check.
        if (x < selectedBounds.x || y < selectedBounds.y || right > boundsRight
            || bottom > boundsBottom) {
            throw new JPEG2KException(
                "Rendered region is outside selected resolution bounds");
        }
        // Origin and size are both scaled to the level, as the selected bounds are; that rectangle
        // must fit inside the reduced bounds or the call fails.
        return new RenderedRegion(x, y, width, height);
    }

    /**
     * Overlap is the larger origin and the smaller far edge per axis. Touching or disjoint
     * rectangles have no positive area and are rejected.
     */
    static RenderedRegion intersectRegion(
        RenderedRegion first,
        RenderedRegion second)
        throws JPEG2KException
    {
        if (first == null || second == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        long firstRight = checkedEndpoint(first.x, first.width);
        long firstBottom = checkedEndpoint(first.y, first.height);
        long secondRight = checkedEndpoint(second.x, second.width);
        long secondBottom = checkedEndpoint(second.y, second.height);

        int x = Math.max(first.x, second.x);
        int y = Math.max(first.y, second.y);
        long right = Math.min(firstRight, secondRight);
        long bottom = Math.min(firstBottom, secondBottom);
        if (right <= x || bottom <= y) {
            throw new JPEG2KException(
                "Rendered regions do not have a positive intersection");
        }
        // Each cast fits in an int because the overlap is never wider or taller than either input.
        return new RenderedRegion(
            x,
            y,
            (int)(right - x),
            (int)(bottom - y));
    }

    /**
     * Requires the region to lie inside sourceBounds, then rescales each axis by targetDimension /
     * sourceDimension. Starts round down and ends round up, so the result covers every target
     * pixel touched by the region.
     */
    static RenderedRegion mapRegionBetweenBounds(
        RenderedRegion region,
        RenderedRegion sourceBounds,
        RenderedRegion targetBounds)
        throws JPEG2KException
    {
        if (region == null || sourceBounds == null || targetBounds == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        long regionRight = checkedEndpoint(region.x, region.width);
        long regionBottom = checkedEndpoint(region.y, region.height);
        long sourceRight = checkedEndpoint(sourceBounds.x, sourceBounds.width);
        long sourceBottom = checkedEndpoint(sourceBounds.y, sourceBounds.height);
        // Only range and positive size are checked for the target, because the region need not lie
        // inside it beforehand.
        checkedEndpoint(targetBounds.x, targetBounds.width);
        checkedEndpoint(targetBounds.y, targetBounds.height);
        if (region.x < sourceBounds.x || region.y < sourceBounds.y
            || regionRight > sourceRight || regionBottom > sourceBottom) {
            throw new JPEG2KException("Rendered region is outside source bounds");
        }

        // Example: source width 4000 mapped to target width 1000, with region x 1001 and width
        // 1002, gives start 1001000 / 4000 = 250 and end ceiling(2003000 / 4000) = 501, so width
        // 251.
        long[] x = mapAxis(
            region.x,
            regionRight,
            sourceBounds.x,
            sourceBounds.width,
            targetBounds.x,
            targetBounds.width);
        long[] y = mapAxis(
            region.y,
            regionBottom,
            sourceBounds.y,
            sourceBounds.height,
            targetBounds.y,
            targetBounds.height);
        long width = x[1] - x[0];
        long height = y[1] - y[0];
        // Confirms the mapped extents before narrowing them to int.
        if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE
            || height > Integer.MAX_VALUE) {
            throw new JPEG2KException("Mapped rendered region dimensions are invalid");
        }
        return new RenderedRegion(
            (int)x[0],
            (int)y[0],
            (int)width,
            (int)height);
    }

    /**
     * Builds the reduced bounds the same way selectedResolutionBounds does; the level is still
     * limited to 0..30 because scalePosition calls reductionDivisor. It then maps proportionally,
     * so, unlike mapDirectLevelRegion, a region inside the level-zero bounds yields a result
     * within the reduced bounds.
     */
    static RenderedRegion reduceRegion(
        RenderedRegion levelZeroRegion,
        RenderedRegion levelZeroBounds,
        int levelReduction)
        throws JPEG2KException
    {
        if (levelZeroRegion == null || levelZeroBounds == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        RenderedRegion reducedBounds = new RenderedRegion(
            scalePosition(levelZeroBounds.x, 1, levelReduction),
            scalePosition(levelZeroBounds.y, 1, levelReduction),
            reducedDimension(levelZeroBounds.width, levelReduction),
            reducedDimension(levelZeroBounds.height, levelReduction));
        return mapRegionBetweenBounds(
            levelZeroRegion,
            levelZeroBounds,
            reducedBounds);
    }

    /**
     * The required size per axis is capped at the native size, so a target larger than the source
     * is met by a full-resolution decode.
     */
    static boolean decodeMeetsRequiredDetail(
        int decodedWidth,
        int decodedHeight,
        Dimensions target,
        int sourceWidth,
        int sourceHeight)
        throws JPEG2KException
    {
        if (decodedWidth <= 0 || decodedHeight <= 0
            || sourceWidth <= 0 || sourceHeight <= 0
            || target == null || target.width <= 0 || target.height <= 0) {
            throw new JPEG2KException(
                "Decode, target, and native dimensions must be positive");
        }
        // Example: a target 8000 wide from a 4000-wide source requires only 4000 decoded columns.
        int requiredWidth = Math.min(target.width, sourceWidth);
        int requiredHeight = Math.min(target.height, sourceHeight);
        return decodedWidth >= requiredWidth && decodedHeight >= requiredHeight;
    }

    /**
     * Example: "{600,800}" on a 4000x3000 source with maxLevels 5 gives level 2 and a decoded size
     * of 1000x750.
     */
    static DecodePlan createDecodePlan(
        String dimensions,
        int sourceWidth,
        int sourceHeight,
        int maxLevels)
        throws JPEG2KException
    {
        Dimensions target = parseAndResolve(dimensions, sourceWidth, sourceHeight);
        int levelReduction = selectLevelReduction(
            sourceWidth,
            sourceHeight,
            target,
            maxLevels);
        int decodedWidth = reducedDimension(sourceWidth, levelReduction);
        int decodedHeight = reducedDimension(sourceHeight, levelReduction);
        return new DecodePlan(target, levelReduction, decodedWidth, decodedHeight);
    }

    /**
     * A null source passes through as null, and an image already at the target size is returned as
     * the same instance without scaling.
     */
    static BufferedImage resize(
        BufferedImage source,
        Dimensions target)
        throws JPEG2KException
    {
        if (source == null) {
            return null;
        }
        if (target == null || target.width <= 0 || target.height <= 0) {
            throw new JPEG2KException("Target dimensions must be positive");
        }
        if (source.getWidth() == target.width && source.getHeight() == target.height) {
            return source;
        }
        // Rejects a target whose pixel count exceeds int range before any scaling work begins.
        checkedPixelArea(target.width, target.height);
        // ImageScaling's IllegalArgumentException is rethrown as JPEG2KException with the same
        // message, keeping one exception type for callers.
        try {
            return ImageScaling.resize(source, target.width, target.height);
        } catch (IllegalArgumentException e) {
            throw new JPEG2KException(e.getMessage());
        }
    }

    /**
     * The pattern guarantees digits only, so the only failures are values above Integer.MAX_VALUE
     * or too long for a long; both get the same message.
     */
    private static long parseDimension(String text)
        throws JPEG2KException
    {
        try {
            long value = Long.parseLong(text);
            if (value > Integer.MAX_VALUE) {
                throw new JPEG2KException("Dimension exceeds the supported range");
            }
            return value;
        } catch (NumberFormatException e) {
            throw new JPEG2KException("Dimension exceeds the supported range");
        }
    }

    /**
     * Rounds value * numerator / denominator half up, then clamps to at least 1. Example: 5 * 3 /
     * 2 gives quotient 7 and remainder 1, and 1 * 2 >= 2 rounds it to 8.
     */
    private static long scaleAndRound(
        long value,
        int numerator,
        int denominator)
        throws JPEG2KException
    {
        // Both factors are at most Integer.MAX_VALUE, so the product fits in a long.
        long product = value * numerator;
        long rounded = product / denominator;
        if ((product % denominator) * 2 >= denominator) {
            rounded++;
        }
        // A tiny value with a very elongated source can round to 0. Example: 1 * 1 / 3 gives 0, so
        // the clamp keeps the derived side positive.
        rounded = Math.max(1L, rounded);
        if (rounded > Integer.MAX_VALUE) {
            throw new JPEG2KException("Resolved dimension exceeds the supported range");
        }
        return rounded;
    }

    /**
     * Returns position + dimension as a long, rejecting a non-positive size or a far edge outside
     * int range. Every region method relies on it before doing edge arithmetic.
     */
    private static long checkedEndpoint(int position, int dimension)
        throws JPEG2KException
    {
        if (dimension <= 0) {
            throw new JPEG2KException("Rendered region dimensions must be positive");
        }
        long endpoint = (long)position + dimension;
        if (endpoint < Integer.MIN_VALUE || endpoint > Integer.MAX_VALUE) {
            throw new JPEG2KException(
                "Rendered region endpoint exceeds the supported range");
        }
        return endpoint;
    }

    /**
     * Returns {start, end} on the target axis. Start and end are never below sourcePosition
     * because the caller checked containment, so integer division acts as floor here and the
     * remainder test yields a ceiling.
     */
    private static long[] mapAxis(
        long start,
        long end,
        int sourcePosition,
        int sourceDimension,
        int targetPosition,
        int targetDimension)
        throws JPEG2KException
    {
        try {
            // Offsets can reach about 2^32 and target sizes 2^31, so exact arithmetic turns a long
            // overflow into an ArithmeticException, rethrown below as JPEG2KException.
            long scaledStart = Math.multiplyExact(
                start - sourcePosition,
                targetDimension);
            long scaledEnd = Math.multiplyExact(
                end - sourcePosition,
                targetDimension);
            long mappedStart = Math.addExact(
                targetPosition,
                scaledStart / sourceDimension);
            long endQuotient = scaledEnd / sourceDimension;
            if (scaledEnd % sourceDimension != 0) {
                endQuotient = Math.addExact(endQuotient, 1L);
            }
            long mappedEnd = Math.addExact(targetPosition, endQuotient);
            if (mappedStart < Integer.MIN_VALUE || mappedStart > Integer.MAX_VALUE
                || mappedEnd < Integer.MIN_VALUE || mappedEnd > Integer.MAX_VALUE) {
                throw new JPEG2KException(
                    "Mapped rendered region endpoint exceeds the supported range");
            }
            return new long[] {mappedStart, mappedEnd};
        } catch (ArithmeticException e) {
            throw new JPEG2KException("Mapped rendered region arithmetic overflow");
        }
    }

    private static void validateSourceDimensions(
        int sourceWidth,
        int sourceHeight)
        throws JPEG2KException
    {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new JPEG2KException("Source dimensions must be positive");
        }
    }

    /**
     * Fields follow the "{height,width}" text order, and toString reproduces that format. The
     * private constructor keeps creation within the enclosing class; parseAndResolve is the only
     * place shown that creates one.
     */
    static final class Dimensions
    {
        final int height;
        final int width;

        private Dimensions(
            int height,
            int width)
        {
            this.height = height;
            this.width = width;
        }

        @Override
        public String toString()
        {
            return "{" + height + "," + width + "}";
        }
    }

    /**
     * Carries the resolved target, the chosen level and the source size reduced to that level, as
     * computed by createDecodePlan.
     */
    static final class DecodePlan
    {
        final Dimensions target;
        final int levelReduction;
        final int decodedWidth;
        final int decodedHeight;

        private DecodePlan(
            Dimensions target,
            int levelReduction,
            int decodedWidth,
            int decodedHeight)
        {
            this.target = target;
            this.levelReduction = levelReduction;
            this.decodedWidth = decodedWidth;
            this.decodedHeight = decodedHeight;
        }
    }

    /**
     * Performs no validation itself; each method that takes one checks positive sizes and
     * int-range edges through checkedEndpoint.
     */
    static final class RenderedRegion
    {
        final int x;
        final int y;
        final int width;
        final int height;

        RenderedRegion(
            int x,
            int y,
            int width,
            int height)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
