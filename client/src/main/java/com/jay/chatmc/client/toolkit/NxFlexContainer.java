/*
 * Lays out its visible children along a main axis (x for ROW, y for COLUMN) inside its padding. It
 * gives children with flexGrow a share of the leftover space, then stretches or aligns each child
 * on the cross axis and runs layout again on nested containers. layout runs from setBounds but not
 * from add or the builder setters, so it has to be called again after children, their sizes or
 * their visibility change. Render, hover, release and tick are passed to every child in list
 * order. Clicks and drags go to the last-added child first and stop at the first child that
 * handles them.
 */
package com.jay.chatmc.client.toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout container implementing a Flexbox-inspired layout engine.
 * Supports ROW and COLUMN directions, flex-grow, cross-axis alignment, and gaps.
 */
public class NxFlexContainer extends NxWidget {

    public enum Direction { ROW, COLUMN }
    /**
     * mainAxis acts on CENTER, END and SPACE_BETWEEN and treats the rest as START; crossAxis acts
     * on STRETCH, CENTER and END and treats the rest as START.
     */
    public enum Align { START, CENTER, END, STRETCH, SPACE_BETWEEN }

    public Direction direction = Direction.COLUMN;
    public Align mainAxis = Align.START;
    public Align crossAxis = Align.STRETCH;
    /**
     * Space between consecutive visible children only, not before the first or after the last.
     */
    public int gap = 0;

    public final List<NxWidget> children = new ArrayList<>();

    public NxFlexContainer(Direction direction) {
        this.direction = direction;
    }

    public NxFlexContainer add(NxWidget child) {
        // List order is draw order, and the reverse of the order in which clicks and drags are
        // tried.
        child.parent = this;
        children.add(child);
        return this;
    }

    public NxFlexContainer gap(int gap) {
        this.gap = gap;
        return this;
    }

    public NxFlexContainer mainAxis(Align align) {
        this.mainAxis = align;
        return this;
    }

    public NxFlexContainer crossAxis(Align align) {
        this.crossAxis = align;
        return this;
    }

    /**
     * Calculates layout positions for all children.
     * Should be called whenever bounds or children change.
     */
    public void layout() {
        if (children.isEmpty()) return;

        int availableMain = (direction == Direction.ROW) ? width - padding * 2 : height - padding * 2;
        int availableCross = (direction == Direction.ROW) ? height - padding * 2 : width - padding * 2;

        int totalFixedMain = 0;
        int totalFlexGrow = 0;
        int visibleChildren = 0;

        for (NxWidget child : children) {
            if (!child.visible) continue;
            visibleChildren++;
            totalFlexGrow += child.flexGrow;
            int childMain = (direction == Direction.ROW) ? child.width : child.height;
            int childMargins = (direction == Direction.ROW) ? child.marginLeft + child.marginRight : child.marginTop + child.marginBottom;
            
            // A growing child's own main size is ignored because layout overwrites it; margins
            // always count toward the fixed space.
            if (child.flexGrow == 0) {
                totalFixedMain += childMain;
            }
            totalFixedMain += childMargins;
        }

        if (visibleChildren == 0) return;

        int totalGaps = (visibleChildren - 1) * gap;
        int remainingMain = availableMain - totalFixedMain - totalGaps;
        // Integer division drops the remainder: 100 px left and a total grow of 3 give a segment
        // of 33, so grows of 1 and 2 get 33 and 66 px and 1 px stays unused.
        int flexSegment = totalFlexGrow > 0 ? remainingMain / totalFlexGrow : 0;

        int currentMain = (direction == Direction.ROW) ? x + padding : y + padding;
        
        // Center or end alignment applies only when nothing grows
        if (totalFlexGrow == 0 && remainingMain > 0) {
            if (mainAxis == Align.CENTER) {
                // With 40 px left over the children shift by 20 px; when the space is zero or
                // negative they stay at the start.
                currentMain += remainingMain / 2;
            } else if (mainAxis == Align.END) {
                currentMain += remainingMain;
            }
        }

        int spaceBetweenGap = gap;
        if (totalFlexGrow == 0 && mainAxis == Align.SPACE_BETWEEN && visibleChildren > 1) {
            // The regular gaps are folded back into the spread: 30 px left, 3 children and a gap
            // of 5 give (30 + 10) / 2 = 20 px between children.
            spaceBetweenGap = (remainingMain + totalGaps) / (visibleChildren - 1);
            currentMain = (direction == Direction.ROW) ? x + padding : y + padding; // Start at edge
        }

        for (NxWidget child : children) {
            if (!child.visible) continue;

            int childCrossSize = (direction == Direction.ROW) ? child.height : child.width;
            int childCrossMargins = (direction == Direction.ROW) ? child.marginTop + child.marginBottom : child.marginLeft + child.marginRight;
            
            // Apply flex-grow
            if (child.flexGrow > 0) {
                // Overwrites the child's main size on every layout pass, so whatever was set
                // before is lost.
                int allocatedMain = flexSegment * child.flexGrow;
                if (direction == Direction.ROW) {
                    child.width = allocatedMain;
                } else {
                    child.height = allocatedMain;
                }
            }

            // Apply cross-axis stretch or alignment
            if (crossAxis == Align.STRETCH) {
                if (direction == Direction.ROW) {
                    // Stretch also overwrites the child's cross size, so a width or height set
                    // earlier does not survive layout.
                    child.height = availableCross - childCrossMargins;
                } else {
                    child.width = availableCross - childCrossMargins;
                }
                childCrossSize = availableCross - childCrossMargins;
            }

            int currentCross = (direction == Direction.ROW) ? y + padding : x + padding;
            
            if (crossAxis == Align.CENTER) {
                // With 50 px available, a 20 px child and 4 px of cross margins the offset is 13;
                // the leading margin is added after this.
                currentCross += (availableCross - childCrossSize - childCrossMargins) / 2;
            } else if (crossAxis == Align.END) {
                currentCross += availableCross - childCrossSize - childCrossMargins;
            }

            if (direction == Direction.ROW) {
                currentMain += child.marginLeft;
                currentCross += child.marginTop;
                child.x = currentMain;
                child.y = currentCross;
                // Advances past the child, its trailing margin and the gap, which equals gap
                // unless the SPACE_BETWEEN spread above was chosen.
                currentMain += child.width + child.marginRight + spaceBetweenGap;
            } else {
                currentMain += child.marginTop;
                currentCross += child.marginLeft;
                child.y = currentMain;
                child.x = currentCross;
                currentMain += child.height + child.marginBottom + spaceBetweenGap;
            }
            
            // If the child is also a flex container, trigger its layout recursively
            if (child instanceof NxFlexContainer) {
                ((NxFlexContainer) child).layout();
            }
        }
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Runs after super.setBounds so layout reads the new position and size.
        layout();
    }

    @Override
    public void render(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        for (NxWidget child : children) {
            // Children are drawn in list order, so later ones paint over earlier ones; whether a
            // hidden child draws is left to the child itself.
            child.render(g, mouseX, mouseY, delta);
        }
    }

    @Override
    public void updateHover(int mx, int my) {
        super.updateHover(mx, my);
        for (NxWidget child : children) {
            child.updateHover(mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // Goes in reverse list order so the child drawn on top gets the click first.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!visible || !active) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Every child gets the release, not only the one that was pressed, so each can clear its
        // own pressed state.
        if (!visible || !active) return;
        for (NxWidget child : children) {
            child.mouseReleased(mouseX, mouseY, button);
        }
    }
    
    @Override
    public void tick() {
        // Ticks every child whether or not it is visible, and nested containers pass it further
        // down.
        for (NxWidget child : children) {
            child.tick();
        }
    }
}
