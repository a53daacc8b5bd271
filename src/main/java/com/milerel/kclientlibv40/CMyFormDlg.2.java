package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class CMyFormDlg extends Activity {
    static final String argSeparator = CDadosCarregados.argSeparator;
    /**
     * Parallel arrays indexed by action row. Each is dialogId long once loadPageActions finds
     * rows.
     */
    StateSnapshot[] blocks;
    int[] blockX;
    int[] blockY;
    CMyFormDlg parentForm;
    public int formId;
    String dbPrefix;
    PageLayout controlList;
    /**
     * Orientation slot, 0 or 1, used by the scaling methods ending in At and Current.
     */
    int coordIndex;
    boolean debugMode;
    boolean captureMedia;
    boolean enabled;
    boolean checkedState;
    boolean editable;
    boolean isLocked;
    boolean handlesX1;
    boolean handlesX5;
    boolean handlesX13;
    boolean handlesX14;
    boolean handlesX15;
    boolean handlesX18;
    boolean handlesX19;
    boolean adjustTop;
    boolean adjustBottom;
    boolean fullScreen;
    boolean autoRefresh;
    boolean autoSave;
    boolean cellSelectionMode;
    boolean dataLoaded;
    boolean active2;
    boolean handlesS7;
    boolean handlesS8;
    boolean handlesS10;
    boolean handlesS12;
    boolean showHints;
    boolean isVisibleOnStart;
    boolean handlesA5;
    boolean dirty;
    boolean handlesA7;
    boolean handlesA8;
    boolean handlesA9;
    boolean editText;
    boolean visible2;
    boolean handlesN1;
    boolean handlesN2;
    boolean handlesN3;
    boolean handlesV2;
    boolean handlesS1;
    boolean handlesS2;
    boolean handlesS3;
    boolean handlesS4;
    boolean handlesA2;
    boolean dataReady;
    final Handler uiHandler;
    ExpressionEvaluator calculator;
    KeyEvent lastKeyEvent;
    volatile boolean resultDone;
    String lastResult;
    volatile boolean cancelRequested;
    public boolean handlesX24;
    Runnable pendingAction;
    double scaleFactor;
    double elapsedSeconds;
    int backgroundOffsetY;
    int dialogId;
    int addedViewCount;
    /**
     * Per-orientation geometry. Slot 0 is the design's orientation and slot 1 the other.
     */
    int[] lefts;
    int[] tops;
    int[] widths;
    int[] heights;
    /**
     * Ratios of usable area to design size for each slot, filled by computeScaleFactors.
     */
    double[] widthRatios;
    double[] heightRatios;

    ViewGroup GetContainerViewGroup() {
        return this.controlList == null ? null : this.controlList.layout;
    }

    /**
     * Takes the number between "HCTRL(" and ")", so "HCTRL(12)" looks up control 12. Returns null
     * when there is no control list or no control has that id.
     */
    View GetHCTRLView(String string) {
        View view = null;
        if (this.controlList != null) {
            String string2 = CUtil.extractBetween("HCTRL(", string, ")");
            FormControl formControl = this.controlList.findControlById(CUtil.StringToInt(string2));
            if (formControl != null) {
                view = formControl.createView();
            }
        }
        return view;
    }

    /**
     * coordIndex changes before the controls are refreshed and laid out.
     */
    void setScreenIndex(int n) {
        this.setCoordIndex(n);
        this.controlList.updateControls();
        this.applyLayout();
    }

    /**
     * Axis n2: 1 uses the width ratio, 2 the height ratio, and 3 whichever ratio is smaller so the
     * result fits both ways. n3 is the orientation slot, 0 or 1. With printerRetries 2 the value
     * comes back unchanged, and any value other than 2 or 3 applies fontScale instead. With ratios
     * 1.5 wide and 2.0 high, 100 on axis 3 becomes 150.
     */
    public int scaleValue(int n, int n2, int n3) {
        if (CDadosCarregados.printerRetries == 3) {
            if (n2 == 3) {
                n2 = this.heightRatios[n3] > this.widthRatios[n3] ? 1 : 2;
            }
            n = n2 == 2 ? (int)Math.round((double)n * this.heightRatios[n3]) : (int)Math.round((double)n * this.widthRatios[n3]);
        } else if (CDadosCarregados.printerRetries != 2) {
            n = Math.round((float)n * CDadosCarregados.fontScale);
        }
        return n;
    }

    public int scaleValueAt(int n, int n2) {
        return this.scaleValue(n, n2, this.coordIndex);
    }

    /**
     * Multiplies by the smaller ratio of the current slot, so with ratios 1.5 and 2.0, 40 becomes
     * 60.
     */
    public int inverseScaleCurrent(int n) {
        int n2 = this.coordIndex;
        if (CDadosCarregados.printerRetries == 3) {
            n = this.heightRatios[n2] < this.widthRatios[n2] ? (int)Math.round(this.heightRatios[n2] * (double)n) : (int)Math.round(this.widthRatios[n2] * (double)n);
        } else if (CDadosCarregados.printerRetries != 2) {
            n = Math.round((float)n * CDadosCarregados.fontScale);
        }
        return n;
    }

    /**
     * Divides instead of multiplying. Axis 3 gets no special case and divides by the width ratio
     * like axis 1. For example, 150 on axis 1 with a width ratio of 1.5 gives 100.
     */
    public int inverseScaleValue(int n, int n2, int n3) {
        if (CDadosCarregados.printerRetries == 3) {
            n = n2 == 2 ? (int)Math.round((double)n / this.heightRatios[n3]) : (int)Math.round((double)n / this.widthRatios[n3]);
        } else if (CDadosCarregados.printerRetries != 2) {
            n = Math.round((float)n / CDadosCarregados.fontScale);
        }
        return n;
    }

    public int inverseScaleValueAt(int n, int n2) {
        return this.inverseScaleValue(n, n2, this.coordIndex);
    }

    /**
     * rangeMin picks the mode. -1 first converts n with CUtil.toPixels at 96 and then scales along
     * axis rangeMax. -36 multiplies by printScale and truncates rather than rounds. Every other
     * value, -2 included, scales n directly along rangeMax.
     */
    public int scaleDimension(int n) {
        return CDadosCarregados.rangeMin == -1 ? this.scaleValue(CUtil.toPixels(n, 96), CDadosCarregados.rangeMax) : (CDadosCarregados.rangeMin == -2 ? this.scaleValue(n, CDadosCarregados.rangeMax) : (CDadosCarregados.rangeMin == -36 ? (int)((float)n * CDadosCarregados.printScale) : this.scaleValue(n, CDadosCarregados.rangeMax)));
    }

    // Computes, for both orientations, the ratios between the usable screen area and the design size.
    void computeScaleFactors() {
        // Slot 0 always ends up in the design's orientation and slot 1 in the other. paddingLeft
        // and paddingTop serve as design width and height, and equal sides count as taller than
        // wide. The status-bar and paddingRight reductions follow the root dialog's adjustBottom,
        // while the top reduction follows this dialog's adjustTop.
        CMyFormDlg formDialog = this.findRootDialog();
        if (formDialog == null) {
            formDialog = this;
        }
        // Top reduction taken from the height when adjustTop is set. addedViewCount replaces
        // selectedIndex outside debug mode.
        int n = CDadosCarregados.selectedIndex;
        if (this.adjustTop && !this.debugMode) {
            n = this.addedViewCount;
        }
        for (int n3 = 0; n3 < 2; ++n3) {
            if (!this.debugMode) {
            }
            double d1;
            double d2;
            if (n3 == 0) {
                d2 = CDadosCarregados.screenWidth;
                d1 = CDadosCarregados.screenHeight;
                if (this.fullScreen) {
                    if (d2 > d1) {
                        d1 += (double)CDadosCarregados.navBarLandscapeHeight;
                        d2 += (double)CDadosCarregados.navBarLandscapeWidth;
                    } else {
                        d1 += (double)CDadosCarregados.navBarPortraitHeight;
                        d2 += (double)CDadosCarregados.navBarPortraitWidth;
                    }
                }
                // If the screen and the design disagree in orientation, height and width are
                // rebuilt transposed. They are widened by the other orientation's bar and, unless
                // full screen, reduced by this one's.
                if (d2 > d1 && CDadosCarregados.paddingLeft <= CDadosCarregados.paddingTop) {
                    d1 = CDadosCarregados.screenWidth + CDadosCarregados.navBarLandscapeWidth;
                    if (!this.fullScreen) {
                        d1 -= (double)CDadosCarregados.navBarPortraitHeight;
                    }
                    d2 = CDadosCarregados.screenHeight + CDadosCarregados.navBarLandscapeHeight;
                    if (!this.fullScreen) {
                        d2 -= (double)CDadosCarregados.navBarPortraitWidth;
                    }
                } else if (d2 <= d1 && CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
                    d1 = CDadosCarregados.screenWidth + CDadosCarregados.navBarPortraitWidth;
                    if (!this.fullScreen) {
                        d1 -= (double)CDadosCarregados.navBarLandscapeHeight;
                    }
                    d2 = CDadosCarregados.screenHeight + CDadosCarregados.navBarPortraitHeight;
                    if (!this.fullScreen) {
                        d2 -= (double)CDadosCarregados.navBarLandscapeWidth;
                    }
                }
            } else {
                double d5 = CDadosCarregados.screenWidth;
                double d6 = CDadosCarregados.screenHeight;
                if (CDadosCarregados.screenWidth > CDadosCarregados.screenHeight) {
                    d1 = d5 + CDadosCarregados.navBarLandscapeWidth;
                    if (!this.fullScreen) {
                        d1 -= (double)CDadosCarregados.navBarPortraitHeight;
                    }
                    d2 = d6 + CDadosCarregados.navBarLandscapeHeight;
                    if (!this.fullScreen) {
                        d2 -= (double)CDadosCarregados.navBarPortraitWidth;
                    }
                } else {
                    d1 = d5 + CDadosCarregados.navBarPortraitWidth;
                    if (!this.fullScreen) {
                        d1 -= (double)CDadosCarregados.navBarLandscapeHeight;
                    }
                    d2 = d6 + CDadosCarregados.navBarPortraitHeight;
                    if (!this.fullScreen) {
                        d2 -= (double)CDadosCarregados.navBarLandscapeWidth;
                    }
                }
                // Slot 1 starts transposed. If that already matches the design, it falls back to
                // the reported size so this slot stays opposite to the design.
                if (d2 > d1 && CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
                    d1 = CDadosCarregados.screenHeight;
                    d2 = CDadosCarregados.screenWidth;
                    if (this.fullScreen) {
                        d1 += (double)CDadosCarregados.navBarPortraitHeight;
                        d2 += (double)CDadosCarregados.navBarPortraitWidth;
                    }
                } else if (d2 <= d1 && CDadosCarregados.paddingLeft <= CDadosCarregados.paddingTop) {
                    d1 = CDadosCarregados.screenHeight;
                    d2 = CDadosCarregados.screenWidth;
                    if (this.fullScreen) {
                        d1 += (double)CDadosCarregados.navBarLandscapeHeight;
                        d2 += (double)CDadosCarregados.navBarLandscapeWidth;
                    }
                }
            }
            double d3;
            double d4;
            // The design's longer side is paired with the longer side of the usable area, so d3 is
            // the design width and d4 the design height for this slot.
            if (d2 > d1) {
                if (CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
                    d3 = CDadosCarregados.paddingLeft;
                    d4 = CDadosCarregados.paddingTop;
                } else {
                    d3 = CDadosCarregados.paddingTop;
                    d4 = CDadosCarregados.paddingLeft;
                }
            } else if (CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
                d3 = CDadosCarregados.paddingTop;
                d4 = CDadosCarregados.paddingLeft;
            } else {
                d3 = CDadosCarregados.paddingLeft;
                d4 = CDadosCarregados.paddingTop;
            }
            if (this.adjustTop) {
                d1 -= (double)n;
            }
            if (formDialog.adjustBottom && !this.fullScreen) {
                d1 -= (double)CDadosCarregados.statusBarHeight;
            }
            if (this.adjustTop) {
                d4 -= (double)CDadosCarregados.paddingBottom;
            }
            if (formDialog.adjustBottom) {
                d4 -= (double)CDadosCarregados.paddingRight;
            }
            // Example: a 1080x1920 area, a 360x640 design and a top reduction of 120 with
            // paddingBottom 0 give 1080/360 = 3.0 and 1800/640 = 2.8125.
            this.widthRatios[n3] = d2 / d3;
            this.heightRatios[n3] = d1 / d4;
            // Geometry is overwritten in place, so it must hold design units before this runs, and
            // a second call scales it again. The new ratios only take part when printerRetries is
            // 3.
            this.lefts[n3] = this.scaleValue(this.lefts[n3], 1, n3);
            this.tops[n3] = this.scaleValue(this.tops[n3], 2, n3);
            this.widths[n3] = this.scaleValue(this.widths[n3], 1, n3);
            this.heights[n3] = this.scaleValue(this.heights[n3], 2, n3);
        }
        if (!this.debugMode) {
        }
        // scaleFactor uses the raw design sides. elapsedSeconds uses the sides after the same
        // reductions are taken from both. For a 360x640 design with no reductions, scaleFactor is
        // 640/360 ≈ 1.78 and elapsedSeconds is 360/640 = 0.5625.
        double d1 = CDadosCarregados.paddingLeft;
        double d2 = CDadosCarregados.paddingTop;
        double d3 = CDadosCarregados.paddingTop;
        double d4 = CDadosCarregados.paddingLeft;
        if (this.adjustTop) {
            d3 -= (double)CDadosCarregados.paddingBottom;
            d4 -= (double)CDadosCarregados.paddingBottom;
        }
        if (this.adjustBottom) {
            d3 -= (double)CDadosCarregados.paddingRight;
            d4 -= (double)CDadosCarregados.paddingRight;
        }
        this.scaleFactor = d2 / d1;
        this.elapsedSeconds = d4 / d3;
    }

    /**
     * Slot 0 is the design's orientation. For a wider-than-tall design, n of 2 selects it; for any
     * other design, n of 1 does. Every other n selects slot 1.
     */
    void setCoordIndex(int n) {
        if (CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
            this.coordIndex = n == 2 ? 0 : 1;
        } else if (CDadosCarregados.paddingLeft <= CDadosCarregados.paddingTop) {
            this.coordIndex = n == 1 ? 0 : 1;
        }
    }

    /**
     * Truncates toward zero and applies the design's height-to-width ratio.
     */
    int scaleY(int n) {
        return (int)((double)n * this.scaleFactor);
    }

    double getScaleX() {
        return this.elapsedSeconds;
    }

    /**
     * Truncates toward zero. elapsedSeconds holds the reduced design width-to-height ratio.
     */
    int scaleX(int n) {
        return (int)((double)n * this.elapsedSeconds);
    }

    /**
     * A key event that is the same object as lastKeyEvent skips all form handling. displayMode 1
     * or 3 reacts on key down and 2 or 3 on key up, so 3 reacts twice per press. The event always
     * goes on to the default handling and is never consumed here.
     */
    @Override
    public boolean onKeyDown(int n, KeyEvent keyEvent) {
        if (keyEvent == this.lastKeyEvent) {
            return super.onKeyDown(n, keyEvent);
        }
        if (CDadosCarregados.displayMode == 1 || CDadosCarregados.displayMode == 3) {
            this.handleKey(KeyCodeTable.mapKey(n));
        }
        // Trigger keys without a key code are recognised by their scan codes.
        if (n == 0 && CDadosCarregados.dataStore.isTriggerEnabled() && (keyEvent.getScanCode() == 148 || keyEvent.getScanCode() == 87 || keyEvent.getScanCode() == 88)) {
            CDadosCarregados.dataStore.onTriggerPressed();
        }
        if (CDadosCarregados.syncSettings != null && n == DeviceSettings.keyCode && DeviceSettings.enabled) {
            CDadosCarregados.syncSettings.onKeyPressed(this);
        }
        return super.onKeyDown(n, keyEvent);
    }

    @Override
    public boolean onKeyUp(int n, KeyEvent keyEvent) {
        if (keyEvent == this.lastKeyEvent) {
            return super.onKeyUp(n, keyEvent);
        }
        if (CDadosCarregados.displayMode == 2 || CDadosCarregados.displayMode == 3) {
            this.handleKey(KeyCodeTable.mapKey(n));
        }
        // Same scan codes as on key down, here reporting the release.
        if (n == 0 && CDadosCarregados.dataStore.isTriggerEnabled() && (keyEvent.getScanCode() == 148 || keyEvent.getScanCode() == 87 || keyEvent.getScanCode() == 88)) {
            CDadosCarregados.dataStore.onTriggerReleased();
        }
        if (CDadosCarregados.syncSettings != null && n == DeviceSettings.keyCode && DeviceSettings.enabled) {
            CDadosCarregados.syncSettings.onKeyReleased(this);
        }
        return super.onKeyUp(n, keyEvent);
    }

    /**
     * Loads page-level actions (ACTIDC -2), leaving out X, V and S events in any letter case,
     * ordered by ACTORD. ACTEVN goes to blockY, ACTACT to blockX, ACTPAR to label and ACTIDA to
     * index. ACTORD only sets the order.
     */
    void loadPageActions() {
        String string = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + this.dbPrefix + "MFACT Where ACTIDJ = " + this.formId + " And ACTIDC = " + -2 + " And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE Order By ACTORD Asc";
        SqlResultSet sqlResultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
        // On a failed query, dialogId and the arrays keep their previous values.
        if (!sqlResultSet.execute(string)) {
            CUtil.postAlert("Error", "Error reading the actions of the page!", this, this.uiHandler);
            sqlResultSet.freeTable();
        } else {
            this.dialogId = sqlResultSet.getRowCount();
            // With no rows, dialogId is 0 and the arrays are not reallocated, so handleKey runs no
            // table actions.
            if (this.dialogId == 0) {
                sqlResultSet.freeTable();
            } else {
                this.blocks = new StateSnapshot[this.dialogId];
                this.blockX = new int[this.dialogId];
                this.blockY = new int[this.dialogId];
                sqlResultSet.moveToFirst();
                int dialogId = 0;
                while (!sqlResultSet.isAtEnd()) {
                    this.blocks[dialogId] = new StateSnapshot();
                    this.blocks[dialogId].label = sqlResultSet.getString(2);
                    this.blocks[dialogId].index = CUtil.StringToInt(sqlResultSet.getString(4));
                    this.blocks[dialogId].vars = null;
                    this.blockX[dialogId] = CUtil.StringToInt(sqlResultSet.getString(1));
                    this.blockY[dialogId] = CUtil.StringToInt(sqlResultSet.getString(0));
                    sqlResultSet.moveNext();
                    ++dialogId;
                }
                sqlResultSet.freeTable();
            }
        }
    }

    /**
     * Records the key in CDadosCarregados.totalPages before anything else. X15 runs on every key,
     * before the table actions. new Handler() binds to the calling thread's looper, so this must
     * be called from a looper thread.
     */
    boolean handleKey(int n) {
        int n2 = 0;
        CDadosCarregados.totalPages = n;
        if (this.handlesX15) {
            ActionExecutor actionExecutor = new ActionExecutor(new Handler(), this);
            actionExecutor.runAction(this.formId, -2, "X15");
        }
        if (this.dialogId > 0) {
            for (int i = 0; i < this.dialogId; ++i) {
                if (this.blockY[i] != n) continue;
                n2 = 1;
                break;
            }
            // runActions receives the whole table and the key. It is called only when at least one
            // row's event equals the key, and true is returned whether or not anything ran.
            if (n2 != 0) {
                ActionExecutor actionExecutor = new ActionExecutor(new Handler(), this);
                actionExecutor.runActions(this.dialogId, this.blocks, this.blockX, -2, n, this.blockY, null);
            }
            return true;
        }
        return true;
    }

    /**
     * The default back handling is never invoked, so back does not close this activity by itself.
     * It only runs X19 when that flag is set and no cancel was requested.
     */
    @Override
    public void onBackPressed() {
        if (!this.cancelRequested && this.handlesX19) {
            ActionExecutor actionExecutor = new ActionExecutor(new Handler(), this);
            actionExecutor.runAction(this.formId, -2, "X19");
        }
    }

    /**
     * Every flag is cleared first, so only tokens in this string stay set, and an empty string
     * clears all of them. Tokens are split on startOfTextChar and matched ignoring case. Unknown
     * tokens are skipped and repeats are harmless. The mapping from token to field must match
     * findDialogByFlag.
     */
    void applyFlags(String string) {
        this.handlesX1 = false;
        this.captureMedia = false;
        this.handlesX5 = false;
        this.handlesX13 = false;
        this.handlesX14 = false;
        this.handlesX15 = false;
        this.handlesX18 = false;
        this.handlesX19 = false;
        this.handlesX24 = false;
        this.handlesS1 = false;
        this.handlesS2 = false;
        this.handlesS3 = false;
        this.handlesS4 = false;
        this.enabled = false;
        this.checkedState = false;
        this.handlesS7 = false;
        this.handlesS8 = false;
        this.autoRefresh = false;
        this.handlesS10 = false;
        this.autoSave = false;
        this.handlesS12 = false;
        this.showHints = false;
        this.cellSelectionMode = false;
        this.dataLoaded = false;
        this.active2 = false;
        this.editable = false;
        this.handlesA2 = false;
        this.isLocked = false;
        this.isVisibleOnStart = false;
        this.handlesA5 = false;
        this.dirty = false;
        this.handlesA7 = false;
        this.handlesA8 = false;
        this.handlesA9 = false;
        this.editText = false;
        this.visible2 = false;
        this.handlesN1 = false;
        this.handlesN2 = false;
        this.handlesN3 = false;
        this.dataReady = false;
        this.handlesV2 = false;
        if (!string.equals("")) {
            CMyToken cMyToken = new CMyToken(string, CDadosCarregados.startOfTextChar);
            while (cMyToken.HasTokens()) {
                String string2 = cMyToken.GetNextToken();
                if (string2.compareToIgnoreCase("X1") == 0) {
                    this.handlesX1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X4") == 0) {
                    this.captureMedia = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X5") == 0) {
                    this.handlesX5 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X13") == 0) {
                    this.handlesX13 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X14") == 0) {
                    this.handlesX14 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X15") == 0) {
                    this.handlesX15 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X18") == 0) {
                    this.handlesX18 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X19") == 0) {
                    this.handlesX19 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X24") == 0) {
                    this.handlesX24 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(1)") == 0) {
                    this.handlesS1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(2)") == 0) {
                    this.handlesS2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(3)") == 0) {
                    this.handlesS3 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(4)") == 0) {
                    this.handlesS4 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(5)") == 0) {
                    this.enabled = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(6)") == 0) {
                    this.checkedState = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(7)") == 0) {
                    this.handlesS7 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(8)") == 0) {
                    this.handlesS8 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(9)") == 0) {
                    this.autoRefresh = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(10)") == 0) {
                    this.handlesS10 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(11)") == 0) {
                    this.autoSave = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(12)") == 0) {
                    this.handlesS12 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(13)") == 0) {
                    this.showHints = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(14)") == 0) {
                    this.cellSelectionMode = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(15)") == 0) {
                    this.dataLoaded = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(16)") == 0) {
                    this.active2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(1)") == 0) {
                    this.editable = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(2)") == 0) {
                    this.handlesA2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(3)") == 0) {
                    this.isLocked = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(4)") == 0) {
                    this.isVisibleOnStart = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(5)") == 0) {
                    this.handlesA5 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(6)") == 0) {
                    this.dirty = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(7)") == 0) {
                    this.handlesA7 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(8)") == 0) {
                    this.handlesA8 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(9)") == 0) {
                    this.handlesA9 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(10)") == 0) {
                    this.editText = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(11)") == 0) {
                    this.visible2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(1)") == 0) {
                    this.handlesN1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(2)") == 0) {
                    this.handlesN2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(3)") == 0) {
                    this.handlesN3 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(4)") == 0) {
                    this.dataReady = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("V_(2)") != 0) continue;
                this.handlesV2 = true;
            }
        }
    }

    /**
     * Matching here is case-sensitive, unlike applyFlags, so "x1" returns null. A non-null active
     * dialog is required except for A_ tokens. Those walk up parentForm and return the nearest
     * dialog with the flag, while all other tokens check only the active dialog. Unknown tokens
     * return null.
     */
    public static CMyFormDlg findDialogByFlag(String string) {
        CMyFormDlg formDialog = CDadosCarregados.activeDialog;
        if (string.equals("X1")) {
            if (!formDialog.handlesX1) {
                formDialog = null;
            }
        } else if (string.equals("X4")) {
            if (!formDialog.captureMedia) {
                formDialog = null;
            }
        } else if (string.equals("X5")) {
            if (!formDialog.handlesX5) {
                formDialog = null;
            }
        } else if (string.equals("X13")) {
            if (!formDialog.handlesX13) {
                formDialog = null;
            }
        } else if (string.equals("X14")) {
            if (!formDialog.handlesX14) {
                formDialog = null;
            }
        } else if (string.equals("X15")) {
            if (!formDialog.handlesX15) {
                formDialog = null;
            }
        } else if (string.equals("X18")) {
            if (!formDialog.handlesX18) {
                formDialog = null;
            }
        } else if (string.equals("X19")) {
            if (!formDialog.handlesX19) {
                formDialog = null;
            }
        } else if (string.equals("X24")) {
            if (!formDialog.handlesX24) {
                formDialog = null;
            }
        } else if (string.equals("S_(1)")) {
            if (!formDialog.handlesS1) {
                formDialog = null;
            }
        } else if (string.equals("S_(2)")) {
            if (!formDialog.handlesS2) {
                formDialog = null;
            }
        } else if (string.equals("S_(3)")) {
            if (!formDialog.handlesS3) {
                formDialog = null;
            }
        } else if (string.equals("S_(4)")) {
            if (!formDialog.handlesS4) {
                formDialog = null;
            }
        } else if (string.equals("S_(5)")) {
            if (!formDialog.enabled) {
                formDialog = null;
            }
        } else if (string.equals("S_(6)")) {
            if (!formDialog.checkedState) {
                formDialog = null;
            }
        } else if (string.equals("S_(7)")) {
            if (!formDialog.handlesS7) {
                formDialog = null;
            }
        } else if (string.equals("S_(8)")) {
            if (!formDialog.handlesS8) {
                formDialog = null;
            }
        } else if (string.equals("S_(9)")) {
            if (!formDialog.autoRefresh) {
                formDialog = null;
            }
        } else if (string.equals("S_(10)")) {
            if (!formDialog.handlesS10) {
                formDialog = null;
            }
        } else if (string.equals("S_(11)")) {
            if (!formDialog.autoSave) {
                formDialog = null;
            }
        } else if (string.equals("S_(12)")) {
            if (!formDialog.handlesS12) {
                formDialog = null;
            }
        } else if (string.equals("S_(13)")) {
            if (!formDialog.showHints) {
                formDialog = null;
            }
        } else if (string.equals("S_(14)")) {
            if (!formDialog.cellSelectionMode) {
                formDialog = null;
            }
        } else if (string.equals("S_(15)")) {
            if (!formDialog.dataLoaded) {
                formDialog = null;
            }
        } else if (string.equals("S_(16)")) {
            if (!formDialog.active2) {
                formDialog = null;
            }
        } else if (string.equals("A_(1)")) {
            while (formDialog != null) {
                if (formDialog.editable) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(2)")) {
            while (formDialog != null) {
                if (formDialog.handlesA2) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(3)")) {
            while (formDialog != null) {
                if (formDialog.isLocked) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(4)")) {
            while (formDialog != null) {
                if (formDialog.isVisibleOnStart) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(5)")) {
            while (formDialog != null) {
                if (formDialog.handlesA5) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(6)")) {
            while (formDialog != null) {
                if (formDialog.dirty) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(7)")) {
            while (formDialog != null) {
                if (formDialog.handlesA7) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(8)")) {
            while (formDialog != null) {
                if (formDialog.handlesA8) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(9)")) {
            while (formDialog != null) {
                if (formDialog.handlesA9) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(10)")) {
            while (formDialog != null) {
                if (formDialog.editText) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(11)")) {
            while (formDialog != null) {
                if (formDialog.visible2) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("N_(1)")) {
            if (!formDialog.handlesN1) {
                formDialog = null;
            }
        } else if (string.equals("N_(2)")) {
            if (!formDialog.handlesN2) {
                formDialog = null;
            }
        } else if (string.equals("N_(3)")) {
            if (!formDialog.handlesN3) {
                formDialog = null;
            }
        } else if (string.equals("N_(4)")) {
            if (!formDialog.dataReady) {
                formDialog = null;
            }
        } else if (string.equals("V_(2)")) {
            if (!formDialog.handlesV2) {
                formDialog = null;
            }
        } else {
            formDialog = null;
        }
        return formDialog;
    }
}
