/**
 * The computer's side. In its turn it plays its units one after another: the viewer's cursor
 * glides to the unit, the unit moves by its behaviour and fires at what it can reach, then the
 * turn ends. Behaviours from the level file: 0 holds and fires, 1 defends (attacks what comes
 * within sight and a move), 2 hunts the nearest enemy, 3 advances to its waypoint fighting on the
 * way, then defends there, 4 rushes to its waypoint without firing, then hunts, 5 waits at its
 * waypoint until an enemy comes within triggerRange, then follows unit followTarget (by id), 6
 * guards unit guardTarget, attacking enemies within triggerRange of it. A unit whose target is
 * gone hunts (5) or advances (6) instead.
 */
public final class AiArmy
   extends Army {

    public Unit[] aiUnits = new Unit[20];
    public int[] behaviour = new int[20];
    public int[] followTarget = new int[20];
    public int[] guardTarget = new int[20];
    public int[] triggerRange = new int[20];
    public int[][] waypoints = new int[20][2];
    public int specialX;
    public int specialY;
    private boolean[] triggered = new boolean[20];
    // The unit being played, as its position within the side.
    private int slot;

    public final void init(int first, int count, short player) {
        init(first, count, player, true);
    }

    public final void prepare() {
        for (int i = 0; i < this.unitCount; i++) {
            this.triggered[i] = false;
        }
        sync();
    }

    public final void sync() {
        for (int i = 0; i < this.unitCount; i++) {
            if (this.behaviour[i] == 5 && gone(this.followTarget[i])) {
                this.behaviour[i] = 2;
            }
            if (this.behaviour[i] == 6 && gone(this.guardTarget[i])) {
                this.behaviour[i] = 3;
            }
        }
    }

    private boolean gone(int id) {
        GameCanvas c = GameCanvas.getInstance();
        int i = c.unitIndexById(id);
        return i < 0 || c.units[i].dead;
    }

    /**
     * Launches a free plane, taking the owned specials in turn: the fighter and the bomber fly to
     * specialX/specialY, the recon to the enemy unit nearest the middle of the map.
     */
    public final int startTurn() {
        GameCanvas c = GameCanvas.getInstance();
        super.startTurn();
        this.selected = -1;
        this.slot = 0;
        this.mode = 0;
        for (int n = 0; n < 3 && this.specialType < 0 && this.specialCooldown <= 0; n++) {
            int type = (c.turnCount + n) % 3;
            if (this.specials[type] && type > 0) {
                launchSpecial(c.tileToPixelX(this.specialX), c.tileToPixelY(this.specialY), type);
            } else if (this.specials[type]) {
                Unit enemy = nearestEnemy(c.mapWidth / 2, c.mapHeight / 2);
                launchSpecial(enemy.pixelX, enemy.pixelY, 0);
            }
        }
        return -1;
    }

    public final void onKeyPressed(short keys) {
    }

    public final void onKeyReleased(short keys) {
    }

    /**
     * Mode 0 picks the next living unit, 1 glides the cursor to it and starts its move, 2 picks a
     * target once the move is over, 3 glides to the target and fires. A hit flash or a walk is
     * waited out first.
     */
    public final void update() {
        super.update();
        if (this.state != 10 || this.hitTimer > 0) {
            return;
        }
        GameCanvas c = GameCanvas.getInstance();
        if (this.mode == 0) {
            while (this.slot < this.unitCount && this.aiUnits[this.slot].dead) {
                this.slot++;
            }
            if (this.slot >= this.unitCount) {
                this.selected = -1;
                c.endTurn();
                return;
            }
            this.selected = this.firstUnit + this.slot;
            this.mode = 1;
            return;
        }

        Unit u = this.aiUnits[this.slot];
        if (this.mode == 1) {
            if (c.updateScroll(u.tileX, u.tileY) != 0) {
                return;
            }
            this.mode = 2;
            sync();
            int[] goal = goal(u);
            if (goal == null || target(u) >= 0 && this.behaviour[this.slot] != 4) {
                return;
            }
            c.clearDistanceMap();
            c.selectUnit(this.selected, true);
            int bestX = u.tileX;
            int bestY = u.tileY;
            int best = Integer.MAX_VALUE;
            for (int x = 0; x < c.mapWidth; x++) {
                for (int y = 0; y < c.mapHeight; y++) {
                    int d = (x - goal[0]) * (x - goal[0]) + (y - goal[1]) * (y - goal[1]);
                    // A fighting unit stops where it can still fire.
                    if (c.getDistanceAt(x, y) >= (this.behaviour[this.slot] == 4 ? 0 : u.actionCost) && d < best) {
                        best = d;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            c.findPath(bestX, bestY);
            if (c.pathLen > 0) {
                this.state = 11;
            }
            return;
        }

        int t = this.behaviour[this.slot] == 4 ? -1 : target(u);
        if (t < 0) {
            this.slot++;
            this.mode = 0;
            return;
        }
        if (this.mode == 2) {
            c.targetIdx = t;
            c.cursorMode = 2;
            this.targeting = true;
            this.mode = 3;
            return;
        }
        if (c.updateScroll(c.units[t].tileX, c.units[t].tileY) == 0) {
            attack(u, c.units[t]);
            c.cursorMode = 1;
            this.targeting = false;
            this.slot++;
            this.mode = 0;
        }
    }

    // The weakest enemy the unit can fire at, or -1.
    private int target(Unit u) {
        GameCanvas c = GameCanvas.getInstance();
        int best = -1;
        for (int i = 0; i < c.activeUnits; i++) {
            Unit e = c.units[i];
            if (e.side != u.side && u.canAttack(e) && (best < 0 || e.hp < c.units[best].hp)) {
                best = i;
            }
        }
        return best;
    }

    private Unit nearestEnemy(int x, int y) {
        GameCanvas c = GameCanvas.getInstance();
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < c.activeUnits; i++) {
            Unit e = c.units[i];
            int d = distance2(e, x, y);
            if (!e.dead && e.side != this.playerIndex && d < bestD) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    private static int[] tile(Unit u) {
        return u == null ? null : new int[] {u.tileX, u.tileY};
    }

    // The tile the unit moves toward this turn, or null to stay.
    private int[] goal(Unit u) {
        GameCanvas c = GameCanvas.getInstance();
        int s = this.slot;
        Unit enemy = nearestEnemy(u.tileX, u.tileY);
        int d = enemy == null ? Integer.MAX_VALUE : distance2(enemy, u.tileX, u.tileY);
        int[] way = this.waypoints[s];
        switch (this.behaviour[s]) {
            case 1: {
                int reach = u.sightRange + u.movePoints / 10;
                return d <= reach * reach ? tile(enemy) : null;
            }
            case 2:
                return tile(enemy);
            case 3:
            case 4:
                if (u.tileX == way[0] && u.tileY == way[1]) {
                    this.behaviour[s] = this.behaviour[s] == 3 ? 1 : 2;
                    return goal(u);
                }
                return way;
            case 5:
                if (d <= this.triggerRange[s] * this.triggerRange[s]) {
                    this.triggered[s] = true;
                }
                return this.triggered[s] ? tile(c.units[c.unitIndexById(this.followTarget[s])]) : way;
            case 6: {
                Unit guarded = c.units[c.unitIndexById(this.guardTarget[s])];
                Unit near = nearestEnemy(guarded.tileX, guarded.tileY);
                if (near != null && distance2(near, guarded.tileX, guarded.tileY) <= this.triggerRange[s] * this.triggerRange[s]) {
                    return tile(near);
                }
                return tile(guarded);
            }
            default:
                return null;
        }
    }
}
