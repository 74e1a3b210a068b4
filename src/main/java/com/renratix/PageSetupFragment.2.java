package com.renratix;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.d_2;
import java.util.Calendar;
import java.util.Date;

/**
 * Draws the chosen page pattern onto a Canvas. All pattern settings are page units, and
 * drawPattern multiplies them by cachedScale to get canvas pixels.
 */
public class PageSetupFragment extends d_2 {

    /**
     * In types 1, 2, 3, 5, 9 and 10 these are the insets of the pattern area from the left, right,
     * top and bottom page edges. In type 4 they are stroke widths instead: diagonals, vertical
     * lines, horizontal lines and frame.
     */
    private float borderLeft, borderRight, borderTop, borderBottom;
    /**
     * In types 1, 3, 4 and 5 these four are frame insets from the left, right, top and bottom
     * edges, and a zero skips that side. In type 2 they are the line gaps inside a group. In types
     * 9 and 10 footerMargin is the staff height, gridValueC the gap between staves and columnWidth
     * the gap after a group.
     */
    private float gridValueA, footerMargin, gridValueC, columnWidth;
    private float cellSize, angleValue, gridValueF, gridValueG;
    /**
     * countValue is rounded to the year in types 6 to 8. progressFraction shifts a pattern by that
     * fraction of its own spacing. In types 9 and 10 it is rounded and picks the staff style
     * instead.
     */
    private float countValue, progressFraction;
    private int countS, accentColor, cornerStyle, countV;

    // Typeface
    private Typeface typeface;

    private float[] columnWeights;
    private TextView labelI, dayLabel, labelD;
    ActivityResultLauncher<Intent> resultLauncher;
    private int[] gridColors;
    private EditText firstEdit;
    private String[] labels;
    private int canvasWidth;
    /**
     * Shared and changed by types 7 and 8, so it holds the last page's date after a draw.
     */
    private Calendar calendar;
    private CheckBox checkS;
    private Paint fillPaint, accentPaint;

    // Layout values
    private int areaWidth, areaHeight;
    /**
     * Pattern type read by drawPattern, from 1 to 10.
     */
    private int selectedType;
    /**
     * Read only by type 7. It needs 12 entries, and their sum bounds the day-of-year positions
     * that find a month.
     */
    private int[] daysPerMonth;
    /**
     * dayNames is indexed with 0 for Sunday, matching Calendar.DAY_OF_WEEK minus 1. labelsI needs
     * at least 7 entries, one per column of the month grid.
     */
    private String[] monthNames, labelsI, dayNames;
    boolean optionFlag = false;
    // Days per month in a common year
    private final int[] daysCommon = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Draws the pattern chosen by selectedType; values outside 1 to 10 draw nothing. position is a
     * 1-based page index: months counted from January of year countValue for type 6, day of the
     * year for type 7, week of the year for type 8. Other types ignore it. The method leaves state
     * behind: fillPaint keeps the last colour, width, typeface and bold flag it was given. Types 2
     * and 4 leave a clip on the canvas, and type 4 also leaves a translation.
     */
    private void drawPattern(Canvas canvas, float width, float height, float cachedScale, int position) {
        switch (selectedType) {
            case 1: {
                // Ruled lines
                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                float startX = borderLeft * cachedScale;
                float endX = (areaWidth - borderRight) * cachedScale;
                float startY = borderTop * cachedScale;
                float endY = (areaHeight - borderBottom) * cachedScale;

                if (angleValue <= 0.0F) {
                    // Single lines at a constant spacing
                    float spacing = cellSize * cachedScale;
                    // Lines start at progressFraction of a spacing from the page top, not from the
                    // border. Those above startY are skipped so the phase holds whatever the
                    // border. A positive spacing is needed for the loop to advance.
                    for (float startPos = progressFraction * spacing; startPos < endY; startPos += spacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                        }
                    }
                } else if (gridValueF <= 0.0F) {
                    // Pairs of lines, the pairs separated by a gap
                    float blockSpacing = (angleValue + cellSize) * cachedScale;
                    float lineGap = cellSize * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + lineGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                            float secondLine = startPos + lineGap;
                            canvas.drawLine(startX, secondLine, endX, secondLine, fillPaint);
                        }
                    }
                } else {
                    // Groups of three lines
                    float blockSpacing = (cellSize + angleValue + gridValueF) * cachedScale;
                    float firstGap = cellSize * cachedScale;
                    float secondGap = firstGap + angleValue * cachedScale;
                    // A group is drawn only when its third line, at secondGap, fits above endY.
                    for (float startPos = progressFraction * blockSpacing; startPos + secondGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                            float secondLine = startPos + firstGap;
                            canvas.drawLine(startX, secondLine, endX, secondLine, fillPaint);
                            float thirdLine = startPos + secondGap;
                            canvas.drawLine(startX, thirdLine, endX, thirdLine, fillPaint);
                        }
                    }
                }

                // Borders
                fillPaint.setColor(accentColor);
                // A zero inset skips that side. The frame keeps the ruled-line width because only
                // the colour is changed.
                float l = gridValueA * cachedScale;
                float r = (areaWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (areaHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                }
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                }
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                }
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                }
                break;
            }

            case 2: {
                // Lines in groups, one line of the group may use the accent paint

                // Determine which line of the group uses the accent paint
                int type = Math.round(gridValueF);
                // round(gridValueF) from 1 to 5 picks which line of a group, or the slant lines
                // for 5, uses accentPaint. Any other value uses fillPaint throughout.
                Paint paint1, paint2, paint3, paint4, paint5;
                switch (type) {
                    case 1:
                        paint1 = accentPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                    case 2:
                        paint1 = fillPaint;
                        paint2 = accentPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                    case 3:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = accentPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                    case 4:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = accentPaint;
                        paint5 = fillPaint;
                        break;
                    case 5:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = accentPaint;
                        break;
                    default:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                }

                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                // Both paints get the same colour and width here, so any visible difference comes
                // from other settings held by accentPaint.
                accentPaint.setColor(countS);
                accentPaint.setStrokeWidth(gridValueG * cachedScale);

                float startX = borderLeft * cachedScale;
                float endX = (areaWidth - borderRight) * cachedScale;
                float startY = borderTop * cachedScale;
                float endY = (areaHeight - borderBottom) * cachedScale;

                // Groups have 1 to 4 lines. Each later gap setting counts only while the ones
                // before it are positive, so a zero footerMargin gives single lines even if
                // gridValueC is set.
                if (footerMargin <= 0.0F) {
                    // Single lines at a constant spacing
                    float spacing = gridValueA * cachedScale;
                    for (float startPos = progressFraction * spacing; startPos < endY; startPos += spacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                        }
                    }
                } else if (gridValueC <= 0.0F) {
                    // Groups of two lines
                    float blockSpacing = (footerMargin + gridValueA) * cachedScale;
                    float lineGap = gridValueA * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + lineGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                            float lineY2 = startPos + lineGap;
                            canvas.drawLine(startX, lineY2, endX, lineY2, paint2);
                        }
                    }
                } else if (columnWidth <= 0.0F) {
                    // Groups of three lines
                    float blockSpacing = (gridValueA + footerMargin + gridValueC) * cachedScale;
                    float firstGap = gridValueA * cachedScale;
                    float secondGap = firstGap + footerMargin * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + secondGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                            float lineY2 = startPos + firstGap;
                            canvas.drawLine(startX, lineY2, endX, lineY2, paint2);
                            float lineY3 = startPos + secondGap;
                            canvas.drawLine(startX, lineY3, endX, lineY3, paint3);
                        }
                    }
                } else {
                    // Groups of four lines
                    float blockSpacing = (gridValueA + footerMargin + gridValueC + columnWidth) * cachedScale;
                    float firstGap = gridValueA * cachedScale;
                    float secondGap = firstGap + footerMargin * cachedScale;
                    float thirdGap = secondGap + gridValueC * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + secondGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                            float lineY2 = startPos + firstGap;
                            canvas.drawLine(startX, lineY2, endX, lineY2, paint2);
                            float lineY3 = startPos + secondGap;
                            canvas.drawLine(startX, lineY3, endX, lineY3, paint3);
                            float lineY4 = startPos + thirdGap;
                            canvas.drawLine(startX, lineY4, endX, lineY4, paint4);
                        }
                    }
                }

                // Border
                fillPaint.setColor(cornerStyle);
                // The colour switches to cornerStyle only after every group line is drawn, because
                // paint1 to paint4 may be fillPaint itself. The border is drawn before the
                // clipRect that follows. That clip is never undone here, so it stays on the canvas
                // for whatever is drawn on it next.
                if (borderLeft > 0.0F) {
                    canvas.drawLine(startX, startY, startX, endY, fillPaint);
                }
                if (borderRight > 0.0F) {
                    canvas.drawLine(endX, startY, endX, endY, fillPaint);
                }
                if (borderTop > 0.0F) {
                    canvas.drawLine(startX, startY, endX, startY, fillPaint);
                }
                if (borderBottom > 0.0F) {
                    canvas.drawLine(startX, endY, endX, endY, fillPaint);
                }
                // Clip rect
                canvas.clipRect(startX, startY, endX, endY);
                // Slant lines
                fillPaint.setColor(accentColor);

                // Only draw if the slant spacing is non zero
                if (cellSize > 0.0F) {
                    // Only paint5 is used below. When it is accentPaint (type 5), the slants keep
                    // the colour countS rather than accentColor.
                    if (angleValue < 90.0F) {
                        // Degrees to radians. Each slant runs from (x, 0) on the top edge to (0,
                        // y) on the left edge, with y = x · tan(angle).
                        float slope = (float) Math.tan(angleValue * 3.1415927F / 180.0F);
                        float spacingX = cellSize * cachedScale;
                        float spacingY = slope * (cellSize * cachedScale);
                        float x = spacingX;
                        float y = spacingY;
                        // The loop keeps going until a slant passes the bottom-right corner. At 45
                        // degrees the slope is 1, so it continues while x < endX + endY. Parts
                        // outside the area are removed by the clip.
                        while (x * slope < endX * slope + endY) {
                            canvas.drawLine(x, 0.0F, 0.0F, y, paint5);
                            x += spacingX;
                            y += spacingY;
                        }
                    } else if (angleValue > 90.0F) {
                        // Above 90 degrees the tangent is negative, so spacingY is negated to stay
                        // positive. The slants then mirror the case above, anchored on the right
                        // page edge.
                        float slope = (float) Math.tan(angleValue * 3.1415927F / 180.0F);
                        float spacingX = cellSize * cachedScale;
                        float spacingY = -slope * (cellSize * cachedScale);
                        // Start from the right edge and step to the left
                        float x = areaWidth * cachedScale - spacingX;
                        float y = spacingY;
                        while (-x * slope > -endY + endX * slope) {
                            canvas.drawLine(x, 0.0F, areaWidth * cachedScale, y, paint5);
                            x -= spacingX;
                            y += spacingY;
                        }
                    } else {
                        // For 90 degrees, draw vertical lines
                        float spacingX = cellSize * cachedScale;
                        // At exactly 90 degrees the tangent is unusable, so vertical lines are
                        // drawn instead. They start at the top of the page, and the clip trims
                        // them.
                        for (float x = spacingX; x < endX; x += spacingX) {
                            canvas.drawLine(x, 0.0F, x, endY, paint5);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Grid
                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);

                float startY = borderTop * cachedScale;
                float endY = (areaHeight - borderBottom) * cachedScale;
                float startX = borderLeft * cachedScale;
                float endX = (areaWidth - borderRight) * cachedScale;

                // Horizontal lines
                float spacingY = cellSize * cachedScale;
                // Horizontal spacing comes from cellSize and vertical spacing from angleValue.
                // Each is shifted by progressFraction of its own spacing.
                for (float startPos = progressFraction * spacingY; startPos < endY; startPos += spacingY) {
                    if (startPos >= startY) {
                        canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                    }
                }
                // Vertical lines
                float spacingX = angleValue * cachedScale;
                for (float startPos = progressFraction * spacingX; startPos < endX; startPos += spacingX) {
                    if (startPos >= startX) {
                        canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                    }
                }

                // Borders
                fillPaint.setColor(accentColor);
                float l = gridValueA * cachedScale;
                float r = (areaWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (areaHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                } // left
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                } // right
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                } // top
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                } // bottom
                break;
            }

            case 4: {
                // Diagonal pattern
                fillPaint.setStrokeWidth(borderBottom * cachedScale);

                // Borders
                fillPaint.setColor(countV);
                // The frame is drawn before the translate and clip, so it stays at its page
                // position and its stroke is not trimmed.
                float l = gridValueA * cachedScale;
                float r = (areaWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (areaHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                }
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                }
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                }
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                }

                // One diagonal cell spans two line steps. Vertical lines step cellSize ·
                // gridValueF and horizontal lines step angleValue · gridValueF, so the diagonals
                // cross every second line.
                float gridW = cellSize * cachedScale * 2.0F * gridValueF;
                float gridH = angleValue * cachedScale * 2.0F * gridValueF;

                // Shift the whole pattern diagonally by the offset
                float offset = progressFraction * Math.max(gridW, gridH);
                // Shifts the whole pattern up-left by offset. The clip adds the offset back, so it
                // matches the frame in page coordinates. With offset 5 and l = 20, the clip's left
                // edge is 25 in shifted coordinates, which is 20 on the page.
                canvas.translate(-offset, -offset);
                canvas.clipRect(l + offset, t + offset, r + offset, b + offset);
                // The limits are widened by the offset so the shifted pattern still reaches the
                // right and bottom page edges.
                float maxX = width + offset;
                float maxY = height + offset;

                if (borderRight > 0.0F) {
                    // Vertical lines
                    fillPaint.setColor(accentColor);
                    fillPaint.setStrokeWidth(borderRight * cachedScale);
                    float step = cellSize * cachedScale * gridValueF;
                    for (float i = 0.0F; i < maxX; i += step) {
                        canvas.drawLine(i, 0.0F, i, maxY, fillPaint);
                    }
                }
                if (borderTop > 0.0F) {
                    // Horizontal lines
                    fillPaint.setColor(cornerStyle);
                    fillPaint.setStrokeWidth(borderTop * cachedScale);
                    float step2 = angleValue * cachedScale * gridValueF;
                    for (float i = 0.0F; i < maxY; i += step2) {
                        canvas.drawLine(0.0F, i, maxX, i, fillPaint);
                    }
                }

                // Diagonals
                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(borderLeft * cachedScale);
                float x2 = gridW;
                float y2 = gridH;
                float x1 = 0.0F;
                float y1 = 0.0F;
                // Rising diagonals from (x1, y2) to (x2, y1). The start moves down the left side
                // and then along the bottom, while the end moves along the top and then down the
                // right side. Each step adds one more diagonal until both ends leave the area.
                while (x1 < maxX && y1 < maxY) {
                    canvas.drawLine(x1, y2, x2, y1, fillPaint);
                    if (y2 < maxY) {
                        y2 += gridH;
                    } else {
                        x1 += gridW;
                    }
                    if (x2 < maxX) {
                        x2 += gridW;
                        continue;
                    }
                    y1 += gridH;
                }
                // And the other way, continuing from the last right end
                float lineStartX = x2 - gridW;
                float lineEndY = gridH;
                float lineStartY = 0.0F;
                while (x2 > 0.0F && lineStartY < maxY) {
                    canvas.drawLine(lineStartX, lineStartY, x2, lineEndY, fillPaint);
                    if (lineStartX > 0.0F) {
                        lineStartX -= gridW;
                    } else {
                        lineStartY += gridH;
                    }
                    if (lineEndY < maxY) {
                        lineEndY += gridH;
                        continue;
                    }
                    x2 -= gridW;
                }
                break;
            }

            case 5: {
                // Drawing grid
                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);

                float spacing = cellSize * cachedScale;
                float startY = borderTop * cachedScale;
                float endY = (areaHeight - borderBottom) * cachedScale;
                float startX = borderLeft * cachedScale;
                float endX = (areaWidth - borderRight) * cachedScale;

                // Base lines
                for (float startPos = startY; startPos < endY; startPos += spacing) {
                    // The base grid starts at the border and ignores progressFraction, so the
                    // rounded shifts of the heavier lines stay on it.
                    if (startPos >= startY) {
                        canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                    }
                }
                for (float startPos = startX; startPos < endX; startPos += spacing) {
                    if (startPos >= startX) {
                        canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                    }
                }

                // Major subdivisions
                if (angleValue > 0.0F) {
                    fillPaint.setColor(accentColor);
                    fillPaint.setStrokeWidth(gridValueG * 1.5F * cachedScale);
                    float step = angleValue * cellSize * cachedScale;
                    // Offsets are rounded to whole base cells
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startY; startPos < endY; startPos += step) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                        }
                    }
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startX; startPos < endX; startPos += step) {
                        if (startPos >= startX) {
                            canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                        }
                    }
                }

                // Secondary subdivisions
                if (gridValueF > 0.0F) {
                    fillPaint.setColor(cornerStyle);
                    fillPaint.setStrokeWidth(gridValueG * 2.0F * cachedScale);
                    // Drawn after the major lines and twice as wide, so where the two coincide,
                    // this colour shows on top.
                    float step = cellSize * gridValueF * cachedScale;
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startY; startPos < endY; startPos += step) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                        }
                    }
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startX; startPos < endX; startPos += step) {
                        if (startPos >= startX) {
                            canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                        }
                    }
                }

                // Major Border
                fillPaint.setColor(countV);
                fillPaint.setStrokeWidth(gridValueG * 4.0F * cachedScale);
                float l = gridValueA * cachedScale;
                float r = (areaWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (areaHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                }
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                }
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                }
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                }
                break;
            }

            case 6: {
                // Monthly planner
                fillPaint.setTypeface(typeface);
                double area = width * height;
                // The stroke scales with the page. A 1000 by 2000 page gives sqrt(2,000,000) /
                // 2000 ≈ 0.71 px.
                fillPaint.setStrokeWidth((float) Math.sqrt(area) / 2000.0F);

                // position counts months from January of year countValue. Position 14 gives month
                // 1 in the following year. Integer division already floors here, because position
                // is at least 1.
                int year = (int) (Math.round(countValue) + Math.floor((position - 1) / 12));
                int month = (position - 1) % 12; // position starts with 1
                int monthLabel = position; // month number, 1 based
                int daysThisMonth = daysCommon[month];
                // Gregorian leap rule: divisible by 4, except centuries not divisible by 400.
                if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                    daysThisMonth++;
                }

                // Zeller's congruence for the first day of the month, 0 = Sunday
                int leapYear;
                if (month <= 1) {
                    leapYear = year - 1;
                } else {
                    leapYear = year;
                } // January and February count as months of the previous year
                float century = (float) Math.floor(leapYear / 100);
                int movedYear = leapYear % 100;
                // monthLabel may exceed 12, since it equals position. The modulo still maps it
                // onto March = 1 through February = 12: position 14 gives (23 % 12) + 1 = 12.
                int movedMonth = (monthLabel + 9) % 12 + 1; // March is 1 and February is 12
                double date = Math.floor(movedMonth * 2.6 - 0.2) + 1.0;
                date = date + movedYear + Math.floor(movedYear / 4) + Math.floor(century / 4.0F) - century * 2.0F + 700.0;
                // Zeller's sum: day 1 of the month, plus floor(2.6m - 0.2), plus Y + Y/4 + C/4 -
                // 2C. Adding 700, a multiple of 7, keeps the sum positive without changing the
                // remainder. With C = 20, Y = 23 and movedMonth 11: 28 + 1 + 23 + 5 + 5 - 40 + 700
                // = 722, and 722 % 7 = 1. The 1st then falls in the second column.
                float adjustedDate = (float) date % 7.0F;

                // The layout is 8 by 8 cells
                float d = (float) Math.sqrt(area);
                // The layout is 8 by 8 cells. Columns 0 to 6 hold Sunday to Saturday, each offset
                // 0.6 cell into its column.
                float cellWidth = width / 8.0F;
                float cellHeight = height / 8.0F;

                // Weekday labels
                float smallText = 0.03F * d;
                fillPaint.setTextSize(smallText);
                fillPaint.setFakeBoldText(true);
                for (int q = 0; q < 7; q++) {
                    if (q == 0) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(labelsI[q], (q + 0.6F) * cellWidth, cellHeight * 1.4F, fillPaint);
                    fillPaint.setColor(accentColor);
                }

                // Month and year label
                float titleSize = d * 0.05F;
                fillPaint.setTextSize(titleSize);
                String mY = monthNames[month] + " " + String.valueOf(year);
                float left = cellWidth * 0.5F;
                canvas.drawText(mY, left, 0.25F * cellHeight + titleSize, fillPaint);
                fillPaint.setFakeBoldText(false);
                fillPaint.setTextSize(smallText);

                // Days
                float row = 0.0F;
                for (int n = 1; n <= daysThisMonth; n++) {
                    if (adjustedDate == 0.0F) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(String.valueOf(n), (0.6F + adjustedDate) * cellWidth, (2.4F + row) * cellHeight, fillPaint);
                    fillPaint.setColor(countS);
                    // Open a new row after Saturday
                    adjustedDate += 1.0F;
                    // The row only advances if another day follows. row therefore ends as the
                    // number of week rows minus one, which sizes the grid lines below.
                    if (adjustedDate == 7.0F && n != daysThisMonth) {
                        row += 1.0F;
                        adjustedDate = 0.0F;
                    }
                }

                fillPaint.setColor(countS);
                // Vertical lines
                for (float j = left; j < width; j += cellWidth) {
                    // Lines at 0.5, 1.5 … 7.5 cells: eight lines that bound seven columns. They
                    // run from the label row to the bottom of the last day row.
                    canvas.drawLine(j, cellHeight * 1.5F, j, (2.5F + row) * cellHeight, fillPaint);
                }
                // Horizontal lines
                for (float j = 1.5F * cellHeight; j < (3.0F + row) * cellHeight; j += cellHeight) {
                    // Draws row + 2 lines, at 1.5 cells and then every cell down to 2.5 + row,
                    // enclosing the label row and each day row.
                    canvas.drawLine(left, j, cellWidth * 7.5F, j, fillPaint);
                }
                break;
            }

            case 7: {
                // Daily planner
                fillPaint.setTypeface(typeface);
                fillPaint.setStrokeWidth((float) Math.sqrt(width * height) / 2000.0F);

                // Work out the month and the day from position
                int yearInteger = Math.round(countValue);
                int dayTotal = 0;
                int monthNum = 0;
                int dayNum;
                // Walks the running month totals in daysPerMonth. With 31 and 28 first, position
                // 40 passes January (31) and stops in February (59), giving dayNum 28 + 40 - 59 =
                // 9. Past the last month the loop ends with monthNum 12 and dayNum 0.
                while (true) {
                    if (monthNum >= 12) {
                        dayNum = 0;
                        break;
                    }
                    dayTotal += daysPerMonth[monthNum];
                    if (position <= dayTotal) {
                        dayNum = daysPerMonth[monthNum] + position - dayTotal;
                        break;
                    }
                    monthNum++;
                }

                // Heading
                fillPaint.setColor(accentColor);
                fillPaint.setTextSize(height / 15.0F);
                // Calendar months are 0-based like monthNum, so no shift is needed before reading
                // the weekday.
                calendar.set(yearInteger, monthNum, dayNum);
                canvas.drawText(" " + monthNames[monthNum], 0.0F, height / 13.0F, fillPaint); // month text
                float monthL = fillPaint.measureText(monthNames[monthNum]);
                int dayNum2 = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 0

                fillPaint.setTextSize(height / 30.0F);
                canvas.drawText("  " + String.valueOf(yearInteger) + "  " + dayNames[dayNum2], 0.0F, height / 7.5F, fillPaint); // year and weekday text

                // Day Text
                float dayTextSize = height / 10.0F;
                fillPaint.setTextSize(dayTextSize);
                if (dayNum2 == 0) {
                    fillPaint.setColor(cornerStyle);
                }
                // The day number sits just after the month text. That width was measured at the
                // heading size, while the gap is 0.7 of a digit at the larger day size.
                float dayX = monthL + fillPaint.measureText("3") * 0.7F;
                canvas.drawText(String.valueOf(dayNum), dayX, dayTextSize, fillPaint);

                // Time lines, three lines per hour
                float textSize = height * 0.023F;
                fillPaint.setTextSize(textSize * 0.5F);
                float stopPosition = height - 3.0F * textSize;
                // Each hour takes two textSize gaps, and the next group starts on the previous
                // group's last line, so that line is drawn twice. For height 2000, textSize is 46.
                // Groups start at 333 and step 92 while below 1862, giving 17 groups: hours 7 to
                // 22 are labelled and the last one is not.
                float k = height / 6.0F;
                int hour = 7;
                while (k < stopPosition) {
                    fillPaint.setColor(countS);
                    canvas.drawLine(0.0F, k, width, k, fillPaint);
                    float middle = k + textSize;
                    canvas.drawLine(0.0F, middle, width, middle, fillPaint);
                    k = middle + textSize;
                    canvas.drawLine(0.0F, k, width, k, fillPaint);
                    // hour numbers
                    if (hour < 23) {
                        // The label switches fillPaint to accentColor, which is why the colour is
                        // reset to countS at the top of each group.
                        fillPaint.setColor(accentColor);
                        canvas.drawText(" " + String.valueOf(hour), 0.0F, k - 0.1F * textSize, fillPaint);
                        hour++;
                    }
                }
                break;
            }

            case 8: {
                // Weekly planner
                fillPaint.setTypeface(typeface);
                fillPaint.setStrokeWidth((float) Math.sqrt(width * height) / 2000.0F);

                // The month calendar is drawn in the top right quarter
                canvas.save();
                float halfWidth = width * 0.5F;
                float quarterHeight = 0.25F * height;
                canvas.translate(halfWidth, 0.0F);

                int year = Math.round(countValue);
                // The deprecated Date constructor counts years from 1900 and months from 0, so
                // this is January 1st of year.
                calendar.setTime(new Date(year - 1900, 0, 1));
                calendar.set(Calendar.WEEK_OF_YEAR, 1);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.WEEK_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // The week count starts from January 1st. Calendar.add carries into the month and
                // year fields, so week 53 of a year can end in the next January.
                calendar.add(Calendar.WEEK_OF_YEAR, position - 1);

                // Go back to the start of the week (Sunday)
                if (position > 1) {
                    // DAY_OF_WEEK is 1 for Sunday, so this steps back to the Sunday that starts
                    // the week. Week 1 is not moved back, so it keeps January 1st and never shows
                    // days of the previous year.
                    calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_WEEK) + 1);
                }

                int monthNumber = calendar.get(Calendar.MONTH);
                // Calendar.MONTH is always 0 to 11, so year1 always equals year here and month
                // equals monthNumber.
                int year1 = (int) (year + Math.floor(monthNumber / 12));
                int month = monthNumber % 12;
                int monthLabel = monthNumber + 1; // month number, 1 based
                int daysThisMonth = daysCommon[month];
                if (month == 1 && year1 % 4 == 0 && (year1 % 100 != 0 || year1 % 400 == 0)) {
                    daysThisMonth++;
                }

                // Zeller's congruence for the first day of the month, 0 = Sunday
                int leapYear;
                if (month <= 1) {
                    leapYear = year1 - 1;
                } else {
                    leapYear = year1;
                } // January and February count as months of the previous year
                float century = (float) Math.floor(leapYear / 100);
                int movedYear = leapYear % 100;
                int movedMonth = (monthLabel + 9) % 12 + 1; // March is 1 and February is 12
                double date = Math.floor(movedMonth * 2.6 - 0.2) + 1.0;
                date = date + movedYear + Math.floor(movedYear / 4) + Math.floor(century / 4.0F) - century * 2.0F + 700.0;
                float adjustedDate = (float) date % 7.0F;

                // Draw out calendar
                float d = (float) Math.sqrt(halfWidth * quarterHeight);
                float cellWidth = halfWidth / 8.0F;
                float cellHeight = quarterHeight / 8.0F;

                // Weekday labels
                fillPaint.setTextSize(0.03F * d);
                fillPaint.setFakeBoldText(true);
                for (int q = 0; q < 7; q++) {
                    if (q == 0) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(labelsI[q], (q + 0.6F) * cellWidth, cellHeight * 1.4F, fillPaint);
                    fillPaint.setColor(accentColor);
                }

                fillPaint.setFakeBoldText(false);
                fillPaint.setTextSize(d * 0.04F);

                // Days
                float row = 0.0F;
                for (int n = 1; n <= daysThisMonth; n++) {
                    if (adjustedDate == 0.0F) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(String.valueOf(n), (0.6F + adjustedDate) * cellWidth, (2.4F + row) * cellHeight, fillPaint);
                    fillPaint.setColor(accentColor);
                    // Open a new row after Saturday
                    adjustedDate += 1.0F;
                    if (adjustedDate == 7.0F && n != daysThisMonth) {
                        row += 1.0F;
                        adjustedDate = 0.0F;
                    }
                }

                // Restore (back to whole sheet coords)
                canvas.restore();

                // Lines
                float fullWidth = halfWidth * 2.0F;
                float fullHeight = quarterHeight * 4.0F;
                fillPaint.setColor(countS);
                float i = fullWidth * 0.05F;
                float top = fullHeight * 0.05F;
                float i2 = fullWidth * 0.5F;
                canvas.drawLine(i, top, i2, top, fillPaint); // top
                canvas.drawLine(i2, top, i2, fullHeight * 0.95F, fillPaint); // center vertical

                // Rows split at 25, 50 and 75 percent of the height, and columns split at 50
                // percent of the width. Sunday sits in the top-left cell, Monday to Wednesday
                // below it on the left, and Thursday to Saturday on the right. The text offsets
                // 0.07, 0.269, 0.521 and 0.769 put each label just under its row line.
                float j = fullHeight * 0.25F;
                float i3 = fullWidth * 0.95F;
                canvas.drawLine(i, j, i3, j, fillPaint); // line 1
                float j1 = fullHeight * 0.5F;
                canvas.drawLine(i, j1, i3, j1, fillPaint); // line 2
                float j2 = fullHeight * 0.75F;
                canvas.drawLine(i, j2, i3, j2, fillPaint); // line 3

                // Month and year label
                fillPaint.setColor(accentColor);
                fillPaint.setTextSize(0.03F * fullHeight);
                fillPaint.setFakeBoldText(true);
                String mY = monthNames[month] + " " + String.valueOf(year1);
                canvas.drawText(mY, i, 0.04F * fullHeight, fillPaint);
                fillPaint.setFakeBoldText(false);
                fillPaint.setTextSize(0.015F * fullHeight);

                if (position == 1) {
                    // First week: number the days from the weekday of January 1st
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    int bs = 0;
                    // The missing breaks are required. Entry is at the weekday of January 1st, and
                    // each following case adds the next day up to Saturday, numbered 1, 2, 3 and
                    // so on. Days before January 1st stay blank. If January 1st is a Wednesday,
                    // Wednesday to Saturday get 1 to 4.
                    switch (dayOfWeek) {
                        case Calendar.SUNDAY:
                            canvas.drawText(dayNames[0] + " 1", i, 0.07F * fullHeight, fillPaint);
                            bs = 1;
                        case Calendar.MONDAY:
                            canvas.drawText(dayNames[1] + " " + (bs + 1), i, 0.269F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.TUESDAY:
                            canvas.drawText(dayNames[2] + " " + (bs + 1), i, 0.521F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.WEDNESDAY:
                            canvas.drawText(dayNames[3] + " " + (bs + 1), i, 0.769F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.THURSDAY:
                            canvas.drawText(dayNames[4] + " " + (bs + 1), fullWidth * 0.51F, 0.269F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.FRIDAY:
                            canvas.drawText(dayNames[5] + " " + (bs + 1), fullWidth * 0.51F, 0.521F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.SATURDAY:
                            canvas.drawText(dayNames[6] + " " + (bs + 1), fullWidth * 0.51F, fullHeight * 0.769F, fillPaint);
                    }
                } else if (position >= 53) {
                    // Last week: a day is drawn only while the day of month stays above 10
                    canvas.drawText(dayNames[0] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.07F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    // Sunday is always drawn. Each later day is drawn only while its day of month
                    // is above 10, so drawing stops at the first day of the next January. If
                    // Sunday is the 28th, the 28th to the 31st are drawn and Thursday to Saturday
                    // stay blank.
                    if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                        canvas.drawText(dayNames[1] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.269F * fullHeight, fillPaint);
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                            canvas.drawText(dayNames[2] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.521F * fullHeight, fillPaint);
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                            if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                canvas.drawText(dayNames[3] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, fullHeight * 0.769F, fillPaint);
                                calendar.add(Calendar.DAY_OF_YEAR, 1);
                                if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                    canvas.drawText(dayNames[4] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.269F * fullHeight, fillPaint);
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                        canvas.drawText(dayNames[5] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.521F * fullHeight, fillPaint);
                                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                                        if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                            canvas.drawText(dayNames[6] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, fullHeight * 0.769F, fillPaint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Any other week: draw each date, advancing the calendar by one day
                    canvas.drawText(dayNames[0] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.07F * fullHeight, fillPaint);
                    // Each add moves to the next day, rolling over month ends. The seven labels
                    // therefore always show consecutive dates.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[1] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.269F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[2] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.521F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[3] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, fullHeight * 0.769F, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[4] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.269F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[5] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.521F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[6] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, fullHeight * 0.769F, fillPaint);
                }
                break;
            }

            case 9: {
                // Staves of five lines
                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                // A five-line staff has four gaps. rectH is one group: gridValueA staves plus the
                // gaps between them. footerMargin 8, two staves and a 6 gap give 8 + 8 + 6 = 22.
                float rowH = footerMargin / 4.0F * cachedScale;
                float rectH = footerMargin * cachedScale * gridValueA + gridValueC * cachedScale * (gridValueA - 1.0F);
                float prevStart = borderTop * cachedScale;
                float prevEnd = (areaHeight - borderBottom) * cachedScale;
                float gridStartX = borderLeft * cachedScale;
                float gridEndX = (areaWidth - borderRight) * cachedScale;
                float a = Math.round(gridValueA);
                int progressFractionInt = Math.round(progressFraction);

                // Style 0 joins the group with one left bar, and only when it has more than one
                // staff. Style 1 gives each staff its own left and right bar, with a link on the
                // left through the gap. Other rounded values draw nothing.
                if (progressFractionInt == 0) {
                    // A group is drawn only when the whole of it fits above prevEnd. The staves
                    // already advance prevStart, so columnWidth is the space between groups.
                    for (; prevStart + rectH < prevEnd; prevStart += columnWidth * cachedScale) {
                        if (a > 1.0F) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                        }
                        for (int i = 0; i < a; i++) {
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // no gap after the last staff of a group
                            if (a - i > 1.0F) {
                                // This left bar covers the gap and the next staff, keeping the
                                // group's bar unbroken.
                                canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + gridValueC * cachedScale + footerMargin * cachedScale, fillPaint);
                                prevStart += gridValueC * cachedScale;
                            }
                        }
                    }
                } else if (progressFractionInt == 1) {
                    for (; prevStart + rectH < prevEnd; prevStart = columnWidth * cachedScale + prevStart) {
                        for (int i = 0; i < a; i++) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // no gap after the last staff of a group
                            if (a - i > 1.0F) {
                                canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + gridValueC * cachedScale, fillPaint);
                                prevStart += gridValueC * cachedScale;
                            }
                        }
                    }
                }
                break;
            }

            case 10: {
                // Staves of six lines, optionally labelled and preceded by a smaller staff
                fillPaint.setColor(countS);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                // A six-line staff has five gaps.
                float rowH = footerMargin / 5.0F * cachedScale;
                float prevStart = borderTop * cachedScale;
                float prevEnd = (areaHeight - borderBottom) * cachedScale;
                float gridStartX = borderLeft * cachedScale;
                float gridEndX = (areaWidth - borderRight) * cachedScale;
                // The typeface and bold flag stay on fillPaint after this pattern.
                fillPaint.setTypeface(Globals.labelTypeface);
                fillPaint.setFakeBoldText(true);
                fillPaint.setTextSize(1.6F * rowH);

                // Styles 0 to 3 draw one six-line staff: 0 labelled, 1 plain, 2 labelled with end
                // bars, 3 plain with end bars. Styles 4 to 7 add a smaller five-line staff above
                // it, with the same order of labels and bars. Other values draw nothing.
                switch (Math.round(progressFraction)) {
                    case 0: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            float textX = rowH * 0.5F + gridStartX;
                            // The three letters are spread over the staff height: just below the
                            // second line, on the fourth, and just above the last.
                            canvas.drawText("T", textX, 0.4F * rowH + line2, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 1: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 2: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            float textX = rowH * 0.5F + gridStartX;
                            canvas.drawText("T", textX, 0.4F * rowH + line2, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 3: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 4: {
                        // blockH counts the small staff as 0.67 · footerMargin. Its four gaps of
                        // 0.67 · rowH take 0.536 · footerMargin, so the fit test asks for slightly
                        // more room than is drawn.
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            // The bar spans the small staff exactly: footerMargin 10 gives four
                            // gaps of 1.34, which is 5.36.
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            // Links the small staff to the main staff across the gap.
                            canvas.drawLine(gridStartX, small5, gridStartX, gridValueC * cachedScale + small5 + footerMargin * cachedScale, fillPaint);
                            // Labelled staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            float textX = gridStartX + rowH * 0.5F;
                            canvas.drawText("T", textX, 0.4F * rowH + line2, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 5: {
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, gridValueC * cachedScale + small5 + footerMargin * cachedScale, fillPaint);
                            // Six line staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 6: {
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, small5 + gridValueC * cachedScale + footerMargin * cachedScale, fillPaint);
                            // Labelled staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            float textX = gridStartX + rowH * 0.5F;
                            canvas.drawText("T", textX, line2 + 0.4F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                            // The right bar of the main staff is drawn upward from its last line.
                            canvas.drawLine(gridEndX, blockEnd, gridEndX, blockEnd - footerMargin * cachedScale, fillPaint);
                        }
                        break;
                    }
                    case 7: {
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, gridValueC * cachedScale + small5 + footerMargin * cachedScale, fillPaint);
                            // Six line staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                            canvas.drawLine(gridEndX, blockEnd, gridEndX, blockEnd - footerMargin * cachedScale, fillPaint);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

}
