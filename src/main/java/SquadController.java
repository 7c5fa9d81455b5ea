/*
 * Moves a body through a tile grid and reacts to what it touches. moveUnit turns directional input
 * into a trajectory aimed at the point where a walk along the grid stops. update is called each
 * frame, runs at most once per 50 ms of PuzzleCanvas.elapsedTime, and adds gravity to the forces
 * of those trajectories to get a packed velocity. It then moves the body in sub-steps with bounces
 * and fires tile and object events that can change the order limit, count targets, end the level
 * or split the body into ten child copies. The state field picks the mode: 0–4 are right-facing
 * animations, 5–9 left-facing ones, 10 follows a split, 11 is a glide and 12 is the exit. The
 * static fields are shared by every instance, which holds up because children never get children
 * of their own.
 */
import javax.microedition.lcdui.Graphics;

public final class SquadController {
    /**
     * Loop cursor shared by findFreeUnit and clearSelection; being static, every instance writes
     * the same variable.
     */
    private static int scanIndex;
    /**
     * stepIndex is the next glide waypoint read in state 11. selectedCount is a scratch counter
     * that findFreeUnit and the unit-limit cell events overwrite.
     */
    public static int stepIndex, selectedCount;
    /**
     * Eight pixel waypoints of the current glide, refilled each time a glide starts and converted
     * to fixed point one per tick in state 11.
     */
    public static int[] pathXs = new int[8], pathYs = new int[8];
    /**
     * Shared loop cursor for children and units; a nested loop over it would disturb the outer
     * one, and the children that update and render recurse into have no children of their own.
     */
    public static int loopIndex;

    public int posX, posY;
    /**
     * Base force that starts the force sum on every tick; reset sets it and split copies it to
     * each child.
     */
    public long gravity;
    /**
     * Packed pair: FixedMath.upperWord gives the x component and lowerWord gives y, and
     * FixedMath.pack rebuilds the pair after each bounce.
     */
    public long velocity;
    /**
     * charge runs from 0 to 1000; it drains by 5 per tick on hazard bit 0, refills by 100 per tick
     * otherwise, and a bar is drawn only while it is below 1000.
     */
    public int unitCount, unitIndex, charge, pixelX, pixelY;
    /**
     * lastCellX and lastCellY hold the cell whose event fired last, with -1 meaning none.
     * travelLimit is the threshold of the newest trajectory. targetIndex is the locked trajectory,
     * or -1 when there is none.
     */
    public int radius, lastCellX, lastCellY, travelLimit, targetIndex;
    public Trajectory[] units;
    public LevelMap map;
    /**
     * activeLimit caps how many trajectories findFreeUnit lets be active at once; reset sets it to
     * 5 and cell kinds 5, 6 and 7 set it to 1, 3 or 5.
     */
    public int activeLimit, state, subState;
    public boolean isChild, facingForward;
    /**
     * animator draws this body; childAnimator is handed to every child in split, so all children
     * share that one object.
     */
    public Anchor animator, childAnimator;
    /**
     * Sequences indexed by state: 0–4 face right and 5–9 are their left-facing twins, so adding 5
     * flips the facing.
     */
    public int[][] animFrames;
    public SquadController[] children;
    /**
     * nextUpdateTime throttles update to one tick per 50 ms. stateDeadline ends the wait in state
     * 10, and setting it to 0 ends that wait on the next tick.
     */
    public long nextUpdateTime, stateDeadline;
    public int offsetX, offsetY;
    /**
     * Grows by one for each order, so findNewestActiveUnit can tell which active trajectory came
     * last.
     */
    public int orderCounter = 0;

    /**
     * Clears the children depth-first; children never have children of their own, so the recursive
     * call leaves loopIndex untouched.
     */
    public final void clearChildren() {
        if (children != null) {
            for (loopIndex = 0; loopIndex < children.length; loopIndex++) {
                children[loopIndex].clearChildren();
                children[loopIndex] = null;
            }
            children = null;
        }
    }

    /**
     * A root gets five trajectory slots; a child gets none and unitCount 0, so the loops over
     * units do nothing for it.
     */
    public SquadController(boolean isRoot) {
        if (isChild = !isRoot) {
            unitCount = 0;
            units = null;
            targetIndex = -1;
        } else {
            unitCount = 5;
            for (units = new Trajectory[unitCount], unitIndex = 0;
                    unitIndex < unitCount; unitIndex++)
                units[unitIndex] = new Trajectory(this);
            targetIndex = -1;
        }
        children = null;
    }

    // Per-frame unit logic: state 10 waits after a split, state 11 glides along the waypoints,
    // state 12 plays the exit animation; otherwise handles hazards, cell events and movement.
    public final void update() throws Exception {
        // Ticks are time-gated rather than frame-gated; calls made within 50 ms of the last tick
        // return at once.
        if (PuzzleCanvas.elapsedTime < nextUpdateTime) return;
        nextUpdateTime = PuzzleCanvas.elapsedTime + 50L;

        switch (state) {

            case 10:
                // after a split: go back to the level once the timer expires
                if (stateDeadline < PuzzleCanvas.elapsedTime) {
                    // Reached 4000 ms after split or sooner if stateDeadline was zeroed; the break
                    // below still lets the children move during the wait.
                    PuzzleCanvas.selectedLevel = PuzzleCanvas.lastLevel;
                    PuzzleCanvas.state = 3;
                    return;
                }
                break;

            case 11:
                // glide the unit through the waypoints
                switch (subState) {
                    case 0: // wait for the current animation to finish
                        // Only one waypoint is applied per tick, so the eight waypoints take eight
                        // ticks (about 400 ms).
                        if (!animator.advance()) subState = 1;
                        break;

                    case 1: // step through waypoints (stepIndex advances each call)
                        posX = FixedMath.fromInt(pathXs[stepIndex]);
                        posY = FixedMath.fromInt(pathYs[stepIndex]);
                        animator.setPosition(FixedMath.round(posX) - offsetX, FixedMath.round(posY) - offsetY);
                        PuzzleCanvas.boardView.scrollTo(pathXs[stepIndex], pathYs[stepIndex]);
                        // stepIndex is static and reset only when a glide starts, so only one body
                        // can glide at a time.
                        if (++stepIndex >= pathXs.length) {
                            // waypoint list exhausted, switch animation
                            animator.setSequence(animFrames[facingForward ? 3 : 8]);
                            subState = 2;
                        }
                        break;

                    case 2: // wait for the animation to finish
                        if (!animator.advance()) {
                            state = 0;
                            // back to the idle animation
                            animator.setSequence(animFrames[facingForward ? 0 : 5]);
                        }
                        break;

                    default:
                        break;
                }
                break;
            case 12:
                // Returns without the children update at the end, so children freeze during the
                // exit animation.
                if (!animator.advance()) {
                    PuzzleCanvas.playSound(3);
                    PuzzleCanvas.state = 6;
                }
                return;

            default:
                // normal gameplay update

                // release the target lock if its trajectory is finished or reversed
                if (targetIndex != -1)
                    if (units[targetIndex].active && !units[targetIndex].reversed) {
                        // While twice the threshold exceeds travelLimit, the threshold drops by
                        // 131072 per tick; otherwise the lock is released. With travelLimit
                        // 1,000,000 it falls to 868,928, 737,856, 606,784 and then 475,712, and
                        // the next tick releases the lock.
                        if ((units[targetIndex].threshold << 1) > travelLimit)
                            units[targetIndex].threshold -= 131072;
                        else targetIndex = -1;
                    } else targetIndex = -1;

                // round to integer pixel space
                int px = FixedMath.round(posX), py = FixedMath.round(posY);

                // hazard checks (only for root unit, not split children)
                if (!isChild && state != 10 && state != 11) {
                    // Only a root that is not splitting or gliding tests level objects; children
                    // skip all hazard and cell events.
                    int hazardMask = LevelObject.checkCollision(px, py);
                    // Mask bits are checked in the fixed order split, exit, glide, drain, so when
                    // several are set only the first one listed takes effect.
                    if ((hazardMask & 2) != 0) {   // bit 1: split
                        split();
                        return;
                    } else if ((hazardMask & 8) != 0) { // bit 3: leave the level
                        clearSelection(true);
                        velocity = 0L;
                        // facingForward records the facing before state becomes 12, so the exit
                        // sequence (4 or 9) matches the current direction.
                        animator.setSequence(animFrames[(facingForward = state < 5) ? 4 : 9]);
                        state = 12;
                        return;
                    } else if ((hazardMask & 4) != 0) { // bit 2: glide to the hit point
                        clearSelection(true);
                        int mx = LevelObject.hitX, my = LevelObject.hitY;
                        stepIndex = 0;
                        velocity = 0L;

                        // Waypoints ease in and out along each axis at 1/16, 1/8, 1/4 and 1/2 of
                        // the distance from the start, then mirror them from the end. For px 0 and
                        // mx 160 they are 10, 20, 40, 80, 120, 140, 150, 160.
                        if (mx > px) {
                            int dx = mx - px;
                            pathXs[0] = px + (dx >> 4);
                            pathXs[1] = px + (dx >> 3);
                            pathXs[2] = px + (dx >> 2);
                            pathXs[3] = px + (dx >> 1);
                            pathXs[4] = mx - (dx >> 2);
                            pathXs[5] = mx - (dx >> 3);
                            pathXs[6] = mx - (dx >> 4);
                            pathXs[7] = mx;
                        } else {
                            int dx = px - mx;
                            pathXs[0] = px - (dx >> 4);
                            pathXs[1] = px - (dx >> 3);
                            pathXs[2] = px - (dx >> 2);
                            pathXs[3] = px - (dx >> 1);
                            pathXs[4] = mx + (dx >> 2);
                            pathXs[5] = mx + (dx >> 3);
                            pathXs[6] = mx + (dx >> 4);
                            pathXs[7] = mx;
                        }

                        if (my > py) {
                            int dy = my - py;
                            pathYs[0] = py + (dy >> 4);
                            pathYs[1] = py + (dy >> 3);
                            pathYs[2] = py + (dy >> 2);
                            pathYs[3] = py + (dy >> 1);
                            pathYs[4] = my - (dy >> 2);
                            pathYs[5] = my - (dy >> 3);
                            pathYs[6] = my - (dy >> 4);
                            pathYs[7] = my;
                        } else {
                            int dy = py - my;
                            pathYs[0] = py - (dy >> 4);
                            pathYs[1] = py - (dy >> 3);
                            pathYs[2] = py - (dy >> 2);
                            pathYs[3] = py - (dy >> 1);
                            pathYs[4] = my + (dy >> 2);
                            pathYs[5] = my + (dy >> 3);
                            pathYs[6] = my + (dy >> 4);
                            pathYs[7] = my;
                        }

                        animator.setSequence(animFrames[(facingForward = state < 5) ? 4 : 9]);
                        state = 11;
                        subState = 0;
                        return;
                    } else if ((hazardMask & 1) != 0) {   // bit 0: drain charge each tick
                        // From a full charge of 1000 the drain reaches 0 after 200 ticks and
                        // splits on tick 201, about 10 seconds at 50 ms per tick.
                        if ((charge -= 5) < 0) {
                            split();
                            return;
                        }
                    } else if ((charge += 100) > 1000)
                        // recharge when clear
                        charge = 1000;
                }

                // force accumulation: base force plus the force of every ordered trajectory
                long squadForce = gravity;
                // A reversed trajectory still counts as active until its expireTime passes, so it
                // keeps the walking animation but adds no force.
                boolean noActiveUnits = true; // true only if no trajectory is active
                for (int j = 0; j < unitCount; j++)
                    if (units[j].active) {
                        noActiveUnits = false;
                        if (!units[j].reversed) squadForce = FixedMath.add(squadForce, units[j].computeForce());
                        else if (PuzzleCanvas.elapsedTime > units[j].expireTime)
                            units[j].active = false;
                    }

                // integrate velocity: v += f, then apply drag and clamp
                velocity = FixedMath.add(velocity, squadForce);
                // Drag is applied after the force, then the length is capped at 655360, so the
                // speed never exceeds that cap whatever the forces sum to.
                velocity = FixedMath.mulScalar(velocity, 64256); // drag
                velocity = FixedMath.clampLength(velocity, 655360);

                // sub-stepped movement so a fast unit does not tunnel through walls
                int stepDx = 0, stepDy = 0;
                // Dividing each component by twice the speed gives sub-steps about half a length
                // unit long, and round(subSteps) of them add up to roughly one tick of velocity. A
                // velocity of zero makes no sub-steps, and the body does not move.
                int subSteps = 2 * FixedMath.approxLength(velocity);
                int subX = FixedMath.upperWord(velocity);
                int subY = FixedMath.lowerWord(velocity);

                if (subSteps > 0) {
                    stepDx = FixedMath.div(subX, subSteps);
                    stepDy = FixedMath.div(subY, subSteps);
                }
                // Position is probed before each sub-step, so a wall contact changes the direction
                // of the same sub-step that would have entered it.
                for (int step = FixedMath.round(subSteps); --step >= 0; ) {
                    pixelX = FixedMath.round(posX);
                    pixelY = FixedMath.round(posY);
                    // hitDir is -1 when the circle of this radius is clear. Otherwise it is a
                    // compass index from 0 to 7: even values flip one axis outward and odd values
                    // swap the components.
                    byte hitDir = map.probeDirection(pixelX, pixelY, radius, true);
                    int cellCol = pixelX / map.tileW, cellRow = pixelY / map.tileH;
                    boolean wallHit = true;
                    switch (hitDir) {
                        case -1: // clear path
                            wallHit = false;
                            break;
                        case 0: // bounce upward
                            stepDy = -Math.abs(stepDy);
                            subY = -Math.abs(subY);
                            break;
                        // Diagonal contact: when x is less than y the components are swapped,
                        // mirroring across the diagonal, so (1, 3) becomes (3, 1).
                        case 1: {
                            if (subX < subY) {
                                int tmpStep = stepDy;
                                stepDy = stepDx;
                                stepDx = tmpStep;
                                int tmpSub = subY;
                                subY = subX;
                                subX = tmpSub;
                            }
                            break;
                        }
                        case 2: // bounce rightward
                            stepDx = Math.abs(stepDx);
                            subX = Math.abs(subX);
                            break;
                        // Swaps with negation across the other diagonal when x is less than -y, so
                        // (1, -3) becomes (3, -1).
                        case 3: {
                            if (subX < -subY) {
                                int tmpStep = stepDy;
                                stepDy = -stepDx;
                                stepDx = -tmpStep;
                                int tmpSub = subY;
                                subY = -subX;
                                subX = -tmpSub;
                            }
                            break;
                        }
                        case 4: // bounce downward
                            stepDy = Math.abs(stepDy);
                            subY = Math.abs(subY);
                            break;
                        // Same plain swap as case 1, tested from the opposite side.
                        case 5: {
                            if (-subX < -subY) {
                                int tmpStep = stepDy;
                                stepDy = stepDx;
                                stepDx = tmpStep;
                                int tmpSub = subY;
                                subY = subX;
                                subX = tmpSub;
                            }
                            break;
                        }
                        case 6: // bounce leftward
                            stepDx = -Math.abs(stepDx);
                            subX = -Math.abs(subX);
                            break;
                        // Same negated swap as case 3, tested from the opposite side.
                        case 7: {
                            if (-subX < subY) {
                                int tmpStep = stepDy;
                                stepDy = -stepDx;
                                stepDx = -tmpStep;
                                int tmpSub = subY;
                                subY = -subX;
                                subX = -tmpSub;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // re-encode velocity after possible bounces
                    velocity = FixedMath.pack(subX, subY);
                    // Only the root reacts to tile events; children just bounce.
                    if (!isChild)
                        if (wallHit) {
                            // blocked: check the cell behind the contact point
                            byte bhDx = horizontalStep(hitDir),
                                    bhDy = verticalStep(hitDir);
                            // Looks at the tile one radius from the centre against hitDir. For
                            // hitDir 2 (pushed rightward) the step is +1, so this is the column at
                            // pixelX - radius, where the contact came from.
                            int bhCx = (pixelX - bhDx * radius) / map.tileW,
                                    bhCy = (pixelY - bhDy * radius) / map.tileH;
                            // Event cells hit while blocked call orderToCell with skipRepeat
                            // false, so they fire on every sub-step of contact.
                            switch (map.tileAt(bhCx, bhCy).topType) {
                                case 2:
                                    split();
                                    return;
                                case 3:
                                    orderToCell(bhCx, bhCy, false);
                                    break;
                                default:
                                    break;
                            }
                        } // unblocked: check event cell at current position
                        else {
                            // Leaving the remembered cell clears the memory, so the same cell can
                            // fire again after the body leaves and comes back, but not repeatedly
                            // while it stays inside.
                            if (cellCol != lastCellX || cellRow != lastCellY) {
                                lastCellX = -1;
                                lastCellY = -1;
                            }
                            switch (map.tileAt(cellCol, cellRow).topType) {
                                case 2:
                                    split();
                                    return;
                                case 3:
                                    orderToCell(cellCol, cellRow, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    // The move uses the step after any bounce, so a reflected sub-step already
                    // heads away from the wall.
                    posX += stepDx;
                    posY += stepDy;
                }

                // The result is discarded: this call only steps the animation.
                animator.advance();
                // The animation choice goes by priority: a locked target gives the walk sequence 2
                // or 7, no active trajectory gives idle 0 or 5, and anything else gives 1 or 6.
                // Facing comes from the sign of the last x component, and setSequence runs only
                // when the state changes, so a running animation is not restarted.
                if (!isChild) {
                    boolean facingRight = subX > 0;

                    if (targetIndex != -1) {
                        if (state != (facingRight ? 2 : 7))
                            animator.setSequence(animFrames[state = facingRight ? 2 : 7]);

                    } else if (noActiveUnits) {
                        // idle: face movement direction
                        if (state != (facingRight ? 0 : 5))
                            animator.setSequence(animFrames[state = facingRight ? 0 : 5]);

                    } else if (state != (facingRight ? 1 : 6)) {

                        animator.setSequence(animFrames[state = facingRight ? 1 : 6]);
                    }

                    // The view follows the last probed pixel position, which is one sub-step
                    // behind posX.
                    PuzzleCanvas.boardView.scrollTo(pixelX, pixelY);
                }
                break;
        }

        // recursively update children
        if (children != null)
            for (loopIndex = 0; loopIndex < children.length; loopIndex++)
                children[loopIndex].update();

    }

    // Render this unit's trajectories and sprite (or mini-map dot), then children.
    public final void render(Graphics g, boolean isMiniMap) {
        // State 10 draws nothing for the root itself, but the children are still drawn below.
        switch (state) {
            case 10:
                break;

            case 11:
                // The sprite is hidden while waypoints are being stepped (subState 1) and shown
                // during the start and end animations.
                if (!isMiniMap && subState != 1) animator.draw(g);
                break;

            default:
                int sx = 0, sy = 0;
                if (isMiniMap) {
                    // Shifting the fixed-point position by boardView.shift before rounding scales
                    // it down to mini-map coordinates.
                    sx = FixedMath.round(posX >> PuzzleCanvas.boardView.shift);
                    sy = FixedMath.round(posY >> PuzzleCanvas.boardView.shift);
                } else {
                    sx = FixedMath.round(posX);
                    sy = FixedMath.round(posY);
                }
                for (unitIndex = 0; unitIndex < unitCount; unitIndex++)
                    units[unitIndex].drawTrajectory(g, targetIndex == unitIndex, isMiniMap);
                if (isMiniMap) {
                    g.setColor(64, 128, 192);
                    g.fillRect(sx, sy, 1, 1);
                    g.setColor(16777215);
                    g.drawRect(sx - 1, sy - 1, 2, 2);
                } else {
                    // Left-facing states mirror the anchor: with frameWidth 20 and offsetX 6, sx
                    // 100 gives posX 87 instead of 94.
                    animator.posX = state < 5 ?
                            sx - offsetX :
                            sx - animator.frames.frameWidth + offsetX + 1;
                    animator.posY = sy - offsetY;
                    animator.draw(g);
                    if (!isChild && charge < 1000) {
                        g.setColor(10539263);
                        // The bar is 20 pixels at full charge, so charge 500 fills 10 pixels
                        // inside a frame 22 pixels wide, drawn 20 pixels above the body.
                        int barPx = 20 * charge / 1000,
                                barX = sx - 10,
                                barY = sy - 20;
                        g.drawRect(barX - 1, barY - 1, 21, 3);
                        g.fillRect(barX, barY, barPx, 2);
                    }
                }
                break;
        }
        // Children share childAnimator, and each sets its position just before drawing, so one
        // object draws all ten at their own places.
        if (children != null && !isMiniMap)
            for (loopIndex = 0; loopIndex < children.length; loopIndex++)
                children[loopIndex].render(g, isMiniMap);
    }

    // Find a free slot for a new order, or -1 if the active limit is reached.
    public final int findFreeUnit() {
        // All active trajectories count toward the limit, reversed ones included. With activeLimit
        // 3 and three active, the method returns -1 before looking for a free slot.
        selectedCount = 0;
        for (scanIndex = 0; scanIndex < units.length; scanIndex++)
            if (units[scanIndex].active)
                if (++selectedCount >= activeLimit) return -1;
        for (scanIndex = 0; scanIndex < units.length; scanIndex++)
            if (!units[scanIndex].active) return scanIndex;
        return -1;
    }

    // Map (-1..1) direction pair to compass index (0-7: N,NE,E,SE,S,SW,W,NW), or -1 for none.
    public static final byte directionFor(byte dirX, byte dirY) {
        // dirY -1 means north, so (1, -1) gives 1 (NE) and (0, 0) gives -1; horizontalStep and
        // verticalStep invert this mapping for indexes 0–7.
        switch (dirY) {
            case -1:
                switch (dirX) {
                    case 1:
                        return 1;
                    case -1:
                        return 7;
                    default:
                        return 0;
                }
            case 1:
                switch (dirX) {
                    case 1:
                        return 3;
                    case -1:
                        return 5;
                    default:
                        return 4;
                }
            default:
                if (dirX == 1) return 2;
                else if (dirX == -1) return 6;
                else return -1;
        }
    }

    // Horizontal step component for a compass direction (1=right, -1=left, 0=none/vertical).
    public static final byte horizontalStep(byte direction) {
        switch (direction) {
            case 1:
            case 2:
            case 3:
                return 1;
            case 5:
            case 6:
            case 7:
                return -1;
            default:
                return 0;
        }
    }

    // Vertical step component for a compass direction (1=down, -1=up, 0=none/horizontal).
    public static final byte verticalStep(byte direction) {
        switch (direction) {
            case 7:
            case 0:
            case 1:
                return -1;
            case 3:
            case 4:
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    // Core movement input: walk the cell grid along the input direction, find the
    // point where the move stops, and aim a free trajectory at it.
    public final void moveUnit(byte dirX, byte dirY, boolean isActive) {
        // While splitting or gliding, any move input zeroes stateDeadline; in state 10 this ends
        // the wait on the next tick, and no order is issued.
        if (state == 10 || state == 11) {
            stateDeadline = 0L;
        } else if (isActive) {
            int cellW = map.tileW, cellH = map.tileH;
            int freeUnit;
            // When the limit is reached the input is ignored, and targetIndex keeps its old value.
            if ((freeUnit = findFreeUnit()) == -1) return;
            targetIndex = freeUnit;

            int px = FixedMath.round(posX), py = FixedMath.round(posY);
            // When the body already sits in a solid, the straight walk starts one cell ahead and
            // the diagonal walk ignores the start cell's code.
            boolean blocked = map.isSolidAt(px, py, false);
            byte dir = directionFor(dirX, dirY);

            // A diagonal walk follows a 45° line through the body, crossing one cell boundary per
            // step and alternating between column and row steps.
            if (dirX != 0 && dirY != 0) { // diagonal placement
                int cellX = px / cellW, cellY = py / cellH;
                int cornerCost = 0, edgeCost = 0, mirrorStepEntry = 0, mirrorStepDiag = 0,
                        blockCode = 0;
                // offX and offY locate the body inside its cell; the per-direction codes below
                // pick which cell values stop the walk.
                int offX = px % cellW, offY = py % cellH;
                int axisPlace = 1;

                switch (dir) {
                    case 1:
                        cornerCost = 2;
                        edgeCost = 4;
                        mirrorStepEntry = 4;
                        mirrorStepDiag = 5;
                        blockCode = 3;
                        // axisPlace is 1 when the line leaves the start cell through a vertical
                        // edge first (a column step) and 0 when it leaves through a horizontal
                        // edge.
                        axisPlace = (offX + offY > cellW) ? 1 : 0;
                        break;
                    case 3:
                        cornerCost = 2;
                        edgeCost = 4;
                        mirrorStepEntry = 2;
                        mirrorStepDiag = 3;
                        blockCode = 5;
                        axisPlace = (offX > offY) ? 1 : 0;
                        break;
                    case 5:
                        cornerCost = 3;
                        edgeCost = 5;
                        mirrorStepEntry = 2;
                        mirrorStepDiag = 3;
                        blockCode = 4;
                        axisPlace = (offX + offY < cellW) ? 1 : 0;
                        break;
                    case 7:
                        cornerCost = 3;
                        edgeCost = 5;
                        mirrorStepEntry = 4;
                        mirrorStepDiag = 5;
                        blockCode = 2;
                        axisPlace = (offX < offY) ? 1 : 0;
                        break;
                    default:
                        break;
                }

                int startCornerX = px - offX;
                int startCornerY = py - offY;
                // aim point relative to the start cell's corner and the step lengths per axis
                int aimX, aimY, altGapLen, gapLen;
                // The aim starts where the line crosses the start cell's edge behind the body.
                // gapLen then carries it to a vertical edge and altGapLen to a horizontal one.
                // With cellW 16, moving SE from offX 10 and offY 4, the aim starts at (6, 0), the
                // first step reaches (16, 10) and the second (22, 16).
                if (axisPlace != 0) {
                    if (dirY == 1) {
                        aimX = offX - offY * dirX;
                        aimY = 0;
                        if (dirX == 1) {
                            altGapLen = aimX;
                            gapLen = cellW - altGapLen;
                        } else {
                            gapLen = aimX;
                            altGapLen = cellW - gapLen;
                        }
                    } else {
                        aimX = offX - (cellH - offY) * dirX;
                        aimY = cellH;
                        if (dirX == 1) {
                            altGapLen = aimX;
                            gapLen = cellW - altGapLen;
                        } else {
                            gapLen = aimX;
                            altGapLen = cellW - gapLen;
                        }
                    }
                } else if (dirX == 1) {
                    aimY = offY - offX * dirY;
                    aimX = 0;
                    if (dirY == 1) {
                        gapLen = aimY;
                        altGapLen = cellW - gapLen;
                    } else {
                        altGapLen = aimY;
                        gapLen = cellW - altGapLen;
                    }
                } else {
                    aimY = offY - (cellW - offX) * dirY;
                    aimX = cellW;
                    if (dirY == 1) {
                        gapLen = aimY;
                        altGapLen = cellW - gapLen;
                    } else {
                        altGapLen = aimY;
                        gapLen = cellW - altGapLen;
                    }
                }

                // The start cell's code is kept only if the body is free and that code is
                // blockCode; in that case the walk ends at once and only the half-step below
                // applies.
                byte cell = map.getCellValue(cellX, cellY, false);

                // walk cell by cell, alternating axes, until a stopping cell is reached
                if (blocked || cell != blockCode) cell = 0;
                // The loop has no bounds check of its own and relies on map.getCellValue returning
                // a stopping code somewhere along the line.
                while (cell != 1 && cell != blockCode &&
                        cell != (axisPlace != 0 ? mirrorStepEntry : cornerCost) &&
                        cell != (axisPlace != 0 ? mirrorStepDiag : edgeCost)) {
                    // Each step moves one cell along the axis that axisPlace names and adds the
                    // matching gap to both aim coordinates, which keeps the aim on the 45° line.
                    cell = map.getCellValue(cellX += axisPlace != 0 ? dirX : 0,
                            cellY += axisPlace != 0 ? 0 : dirY, false);
                    if (axisPlace != 0) {
                        aimX += gapLen * dirX;
                        aimY += gapLen * dirY;
                    } else {
                        aimX += altGapLen * dirX;
                        aimY += altGapLen * dirY;
                    }
                    axisPlace = axisPlace == 0 ? 1 : 0;
                }

                // stopping on the block code: aim half a step further
                if (cell == blockCode)
                    if (axisPlace != 0) {
                        // The half-step uses the gap of the axis that comes next: in the SE
                        // example, stopping after the first step adds 6 >> 1 = 3, giving (19, 13).
                        aimX += (gapLen >> 1) * dirX;
                        aimY += (gapLen >> 1) * dirY;
                    } else {
                        aimX += (altGapLen >> 1) * dirX;
                        aimY += (altGapLen >> 1) * dirY;
                    }

                // the side type the walk stopped on can override the computed aim point
                int targetX = startCornerX + aimX, targetY = startCornerY + aimY;
                // forceAim is handed to aimAt for side types 2 and 3; other types aim at the
                // computed point without it.
                boolean forceAim = false;
                // On side type 3 the aim point snaps to the centre of the cell the walk stopped on,
                // and that cell's event fires right away with no de-duplication.
                switch (map.lastType) {
                    case 2:
                        forceAim = true;
                        break;
                    case 3:
                        forceAim = true;
                        targetX = map.lastCol * map.tileW
                                + (map.tileW >> 1);
                        targetY = map.lastRow * map.tileH
                                + (map.tileH >> 1);
                        orderToCell(map.lastCol, map.lastRow, false);
                        break;
                    default:
                        break;
                }

                units[freeUnit].aimAt(targetX, targetY, false, forceAim);
                // This threshold becomes travelLimit, the reference the lock release in update
                // halves against.
                travelLimit = units[freeUnit].threshold;
                // findNewestActiveUnit picks the highest order number, so clearSelection(false)
                // cancels the most recent order.
                units[freeUnit].order = orderCounter++;

            } else { // straight-line placement (horizontal or vertical)
                // Straight walk: codePar0 and codePar1 stop the walk at the edge of the cell,
                // while codePerp0 and codePerp1 move the aim onto that cell's diagonal.
                int cellX = px / cellW + (blocked ? dirX : 0),
                        cellY = py / cellH + (blocked ? dirY : 0),
                        originX = cellX, originY = cellY,
                        aimX = px, aimY = py,
                        codePar0 = 0, codePar1 = 0, codePerp0 = 0, codePerp1 = 0;

                switch (dir) {
                    case 0: { // north
                        codePar0 = 4;
                        codePar1 = 5;
                        codePerp0 = 3;
                        codePerp1 = 2;
                    }
                    break;
                    case 2: { // east
                        codePar0 = 4;
                        codePar1 = 2;
                        codePerp0 = 3;
                        codePerp1 = 5;
                    }
                    break;
                    case 4: { // south
                        codePar0 = 2;
                        codePar1 = 3;
                        codePerp0 = 4;
                        codePerp1 = 5;
                    }
                    break;
                    case 6: { // west
                        codePar0 = 5;
                        codePar1 = 3;
                        codePerp0 = 4;
                        codePerp1 = 2;
                    }
                    break;
                    default:
                        break;
                }
                byte cellCode;

                // walk over empty cells; a stopping cell at the unblocked start is passed over too
                while (((cellCode = map.getCellValue(cellX, cellY, false)) == 0)
                        ^ (cellX == originX && cellY == originY && !blocked
                        && (cellCode == 1 || cellCode == codePar0 || cellCode == codePar1))) {
                    // The XOR keeps walking over empty cells and also steps past a stopping code
                    // in the unblocked start cell, so a body resting against such a cell can move
                    // away from it.
                    cellX += dirX;
                    cellY += dirY;
                }

                if (cellCode != 1 && cellCode != codePar0 && cellCode != codePar1) {
                    if (dirX == 0) {
                        // For a vertical move the aim lands on the cell's diagonal at the body's
                        // x. With 16-pixel cells, corner (32, 48) and aimX 37, codePerp0 gives
                        // aimY 53 and codePerp1 gives 59.
                        int cornerX = cellX * cellW;
                        int cornerY = cellY * cellH;
                        if (cellCode == codePerp0) aimY = cornerY + aimX - cornerX;
                        else if (cellCode == codePerp1) aimY = cornerY + cornerX - aimX + cellH;
                    } else {
                        int cornerX = cellX * cellW;
                        int cornerY = cellY * cellH;
                        if (cellCode == codePerp0) aimX = cornerX + aimY - cornerY;
                        else if (cellCode == codePerp1) aimX = cornerX + cornerY - aimY + cellW;
                    }
                } else {
                    // stop at the near edge of the reached cell
                    aimX = dirX == 0 ? aimX : cellX * cellW + ((1 - dirX) * cellW >> 1) + (dirX >> 1);
                    // The formula picks the edge of the reached cell facing the body: moving east
                    // into column 5 of 16-pixel cells gives 80, and moving west gives 80 + 16 - 1
                    // = 95, because -1 >> 1 stays -1.
                    aimY = dirY == 0 ? aimY : cellY * cellH + ((1 - dirY) * cellH >> 1) + (dirY >> 1);
                }

                boolean forceAim = false;
                switch (map.lastType) {
                    case 2:
                        forceAim = true;
                        break;
                    case 3:
                        forceAim = true;
                        // The aim snaps to the centre of its cell. With tileW 16 and aimX 37
                        // it becomes 37 - (5 - 8) = 40.
                        aimX -= aimX % map.tileW
                                - (map.tileW >> 1);
                        aimY -= aimY % map.tileH
                                - (map.tileH >> 1);
                        orderToCell(aimX / map.tileW,
                                aimY / map.tileH, false);
                        break;
                    default:
                        break;
                }

                // The aim is handed to a free slot and the order is stamped, as in the diagonal
                // branch.
                units[freeUnit].aimAt(aimX, aimY, false, forceAim);
                travelLimit = units[freeUnit].threshold;
                units[freeUnit].order = orderCounter++;
            }
        } else targetIndex = -1;
    }

    // Return the index of the most recently ordered active unit.
    public final int findNewestActiveUnit() {
        // The active unit with the largest order number, or -1 when none is active.
        int newest = -1, idx = -1;
        // Starting newest at -1 lets order 0 win; orders are unique because orderCounter only
        // grows.
        for (int i = 0; i < units.length; i++)
            if (units[i].active && units[i].order > newest) {
                idx = i;
                newest = units[i].order;
            }
        return idx;
    }

    // Deactivate trajectories. In state 10 zero the timer instead.
    public final void clearSelection(boolean clearAll) {
        // In state 10 cancelling any selection ends the split wait on the next tick instead of
        // touching trajectories.
        if (state == 10)
            stateDeadline = 0L;
        else if (clearAll) {
            for (scanIndex = 0; scanIndex < units.length; scanIndex++)
                units[scanIndex].active = false;
        } else {
            // Cancels one trajectory per call, the newest; with none active nothing changes.
            int newestActive = findNewestActiveUnit();
            if (newestActive != -1) units[newestActive].active = false;
        }
    }

    // Handle entering a cell: update its code, change the unit limit,
    // count solved targets, or show messages.
    public final void orderToCell(int cx, int cy, boolean skipRepeat) {

        // When skipRepeat is true, the same cell does not fire again until lastCellX and lastCellY
        // change. When it is false, the event always fires.
        if (!skipRepeat || cx != lastCellX || cy != lastCellY) {
            Cell c = map.tileAt(cx, cy);
            // Codes of -1 and up are written into the tile array, so the cell can change what it
            // is after its event; lower codes leave the tile as it was.
            if (c.code >= -1) // replace the stored cell code
                map.tileIds[cy * map.cols + cx] = (byte) c.code;

            switch (c.kind) {
                case 1:
                    // Kind 1 only plays a sound; the tile rewrite above is its whole effect.
                    PuzzleCanvas.playSound(4);
                    break;

                case 2: // open exit: the level is done
                    PuzzleCanvas.playSound(3);
                    PuzzleCanvas.state = 6;
                    // Returns before lastCellX and lastCellY are set, since the level ends here.
                    return;

                case 4: // target: track progress
                    PuzzleCanvas.playSound(5);
                    map.visitCount++;
                    // Progress shows as visits over pickups, for example "3/5", for 1000 ms.
                    PuzzleCanvas.tryMessage =
                            (new StringBuffer()).append(map.visitCount).append("/")
                                    .append(map.pickupCount).toString();
                    PuzzleCanvas.messageUntil = PuzzleCanvas.elapsedTime + 1000L;
                    // Only an exact match triggers, so the goal opens once, on the visit that
                    // brings the count up to pickupCount.
                    if (map.visitCount == map.pickupCount) {
                        // all targets solved
                        if (map.goalCellIndex >= 0
                                && map.goalCellIndex < map.tileIds.length)
                            // the goal cell turns into the open exit
                            map.tileIds[map.goalCellIndex] = (byte) LevelMap.doneTileIndex;

                        // Uses cell (0, 0) as the link key for level objects, with the progress
                        // text as header.
                        showMessage(0, 0, PuzzleCanvas.tryMessage);
                    }
                    break;

                case 5: // limit of 1 unit
                    PuzzleCanvas.playSound(4);
                    // Lowering the limit cancels the newest orders until the active, non-reversed
                    // count fits. With three such orders and limit 1, the loop below runs for
                    // counts 3 and 2, cancelling two orders.
                    activeLimit = 1;
                    // count active non-reversed units, cancel the newest above the limit
                    selectedCount = 0;
                    for (loopIndex = 0; loopIndex < unitCount; loopIndex++)
                        if (units[loopIndex].active & !units[loopIndex].reversed)
                            selectedCount++;
                    for (; selectedCount-- > activeLimit; )
                        clearSelection(false);
                    PuzzleCanvas.tryMessage = "1ab";
                    PuzzleCanvas.messageUntil = PuzzleCanvas.elapsedTime + 1000L;
                    break;

                case 6: // limit of 3 units
                    PuzzleCanvas.playSound(4);
                    activeLimit = 3;
                    selectedCount = 0;
                    for (loopIndex = 0; loopIndex < unitCount; loopIndex++)
                        if (units[loopIndex].active & !units[loopIndex].reversed)
                            selectedCount++;
                    for (; selectedCount-- > activeLimit; )
                        clearSelection(false);
                    PuzzleCanvas.tryMessage = "3ab";
                    PuzzleCanvas.messageUntil = PuzzleCanvas.elapsedTime + 1000L;
                    break;

                case 7: // limit of 5 units
                    PuzzleCanvas.playSound(4);
                    // Raising the limit to the maximum cannot leave too many orders, so nothing is
                    // cancelled.
                    activeLimit = 5;
                    PuzzleCanvas.tryMessage = "5ab";
                    PuzzleCanvas.messageUntil = PuzzleCanvas.elapsedTime + 1000L;
                    break;

                case 8: // message
                    showMessage(cx, cy, null);
                    break;

                default:
                    break;
            }
            // Records the cell that fired; it is suppressed only when skipRepeat is true.
            lastCellX = cx;
            lastCellY = cy;
        }
    }

    // Toggle every level object linked to the given cell and show the collected texts.
    public static final void showMessage(int cellX, int cellY, String hintHeader) {
        // Each object reacts only to the first of its four linked cells that matches, checked in
        // the order up, off, toggle, down.
        String text = "";
        for (int k = 0; k < LevelObject.objectCount; k++) {
            String s = null;
            LevelObject obj;
            if ((obj = LevelObject.objects[k]).upCellX == cellX &&
                    obj.upCellY == cellY) {
                // In both the up and the down branch an object that was facing down is first set
                // inactive, before toggleState(true) runs.
                if (!obj.facingUp) obj.active = false;
                obj.facingUp = true;
                s = obj.toggleState(true);
            } else if (obj.offCellX == cellX && obj.offCellY == cellY) {
                s = obj.toggleState(false);
            } else if (obj.toggleCellX == cellX && obj.toggleCellY == cellY) {
                s = obj.toggleState(!obj.active);
            } else if (obj.downCellX == cellX && obj.downCellY == cellY) {
                if (!obj.facingUp) obj.active = false;
                obj.facingUp = false;
                s = obj.toggleState(true);
            }
            // indexOf is a substring test, so a text already contained in the collected message is
            // not added again.
            if (s != null && text.indexOf(s) == -1)
                text = (new StringBuffer()).append(text).append(s).toString();
        }
        // When no object answers, no sound or message is produced.
        if (!text.equals("")) {
            PuzzleCanvas.playSound(4);
            PuzzleCanvas.tryMessage =
                    hintHeader == null ? text : hintHeader + " " + text;
            PuzzleCanvas.messageUntil = PuzzleCanvas.elapsedTime + 2000L;
        }
    }

    // Split this unit into 10 child clones (gc and short sleep first).
    public final void split() {
        // Only a root without children can split, which keeps the tree one level deep.
        if (children != null || isChild) return;
        children = null;

        try {
            // gc and a short sleep run before ten objects are allocated; an interruption is
            // swallowed and the split goes on.
            System.gc();
            Thread.sleep(20L);
        } catch (Exception _ex) {
        }

        // create 10 children at the current position with randomized velocity
        children = new SquadController[10];
        for (loopIndex = 0; loopIndex < children.length; loopIndex++) {
            children[loopIndex] = new SquadController(false);
            children[loopIndex].posX = posX;
            children[loopIndex].posY = posY;
            children[loopIndex].gravity = gravity;
            children[loopIndex].map = map;
            children[loopIndex].animator = childAnimator;
            // Radius and both draw offsets are half the child frame width, so a frameWidth of 12
            // gives 6 for all three.
            children[loopIndex].offsetY = children[loopIndex].offsetX =
                    children[loopIndex].radius = childAnimator.frames.frameWidth >> 1;

            int rx = Game.random(1 << 19) - (1 << 18),
                    ry = Game.random(1 << 19) - (1 << 18);
            // random offset added to the current velocity

            rx += FixedMath.upperWord(velocity);
            ry += FixedMath.lowerWord(velocity);

            // Each child keeps the parent's velocity plus its own random offset, so the pieces
            // spread from a common drift.
            children[loopIndex].velocity = FixedMath.pack(rx, ry);
        }

        // The root stays in state 10 for 4000 ms; update then returns to PuzzleCanvas.lastLevel,
        // unless input or clearSelection zeroes the timer first.
        stateDeadline = PuzzleCanvas.elapsedTime + 4000L;
        state = 10;
        PuzzleCanvas.playSound(2);
    }

    // Discard all children.
    public final void discardChildren() {
        // Same traversal as clearChildren, used by reset.
        if (children != null) {
            for (loopIndex = 0; loopIndex < children.length; loopIndex++) {
                children[loopIndex].clearChildren();
                children[loopIndex] = null;
            }
            children = null;
        }
    }

    // Reset squad to initial state: 5-unit limit, full charge, stopped.
    public final void reset() {
        // Gives the default base force and stopped motion; the trajectories themselves are cleared
        // in resetToSpawn.
        gravity = 32768L;
        velocity = 0L;
        charge = 1000;
        activeLimit = 5;
        // -1 falls into the default branch of update and render, so normal play resumes on the
        // next tick.
        state = -1;
        discardChildren();
    }

    // Place the squad at the level's spawn point; optionally issue an initial upward order.
    public final void resetToSpawn() {
        // Forgetting the last cell lets the spawn cell's event fire on the first tick.
        lastCellX = lastCellY = -1;
        clearSelection(true);
        posX = FixedMath.fromInt(map.spawnX);
        posY = FixedMath.fromInt(map.spawnY);
        // An auto-spawn level gets an upward order, and the second call with isActive false drops
        // the target lock at once, so the order pushes without holding the walk animation.
        if (map.autoSpawn) {
            moveUnit((byte)0, (byte)-1, true);
            moveUnit((byte)0, (byte)0, false);
        }
        // Scrolls the map view to the spawn point rather than following the body.
        map.scrollTo(map.spawnX, map.spawnY);
    }
}
