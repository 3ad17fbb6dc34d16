import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One side of the battle: units firstUnit..firstUnit+unitCount-1 of GameCanvas.units, its fog,
 * its 15 mines (markers), its special plane (0 recon, 1 fighter, 2 bomber) and its experience per
 * arm. States: 10 waits for the player, 11 walks the selected unit along GameCanvas.pathBuf, 17..20
 * let the player pick a tile for a truck command (lay mine, sweep, repair, heal) and 25 glides the
 * cursor to units[GameCanvas.targetIdx].
 */
public class Army {
    /**
     * Experience an arm needs for each of its five levels: infantry, light tank, heavy tank,
     * artillery.
     */
    public static int[][] upgradeCosts = {
        {10, 20, 30, 40, 50},
        {15, 30, 45, 60, 75},
        {20, 40, 60, 80, 100},
        {15, 30, 45, 60, 75}
    };

    public int firstUnit;
    public int unitCount;
    public short playerIndex;
    public int selected;
    public boolean targeting;
    public int state;
    // The computer's phase within its turn; a player's side leaves it at 0.
    public int mode;
    public boolean[][] fog = new boolean[20][22];
    public int[][] markerPos = new int[15][2];
    public boolean[] markerRemoved = new boolean[15];
    /**
     * Set once the opponent has seen the mine.
     */
    public boolean[] markerSeen = new boolean[15];
    // Mines the trucks still carry.
    public int supply;
    public boolean[] specials = new boolean[3];
    public int specialType;
    /**
     * 0 while the plane flies to its target, 1 once it has acted there; it flies home at the
     * side's next turn.
     */
    public int specialStage;
    public int specialCooldown;
    public int specialTileX;
    public int specialTileY;
    public int specialPixelX;
    public int specialPixelY;
    public int targetPixelX;
    public int targetPixelY;
    public int[] upgradePoints = new int[4];
    public int[] upgradeLevels = new int[4];
    // Updates left of the hit flash; units are busy while it runs.
    protected int hitTimer;
    private int message = -1;
    private long messageEnd;

    public final void init(int first, int count, short player, boolean newGame) {
        this.firstUnit = first;
        this.unitCount = count;
        this.playerIndex = player;
        this.selected = -1;
        this.targeting = false;
        this.state = 10;
        this.mode = 0;
        this.supply = 15;
        this.specialType = -1;
        this.specialCooldown = 0;
        this.hitTimer = 0;
        this.message = -1;
        coverWithFog();
        for (int k = 0; k < 15; k++) {
            this.markerPos[k][0] = -1;
            this.markerPos[k][1] = -1;
            this.markerRemoved[k] = true;
            this.markerSeen[k] = false;
        }
        if (newGame) {
            for (int i = 0; i < 4; i++) {
                this.upgradePoints[i] = 0;
                this.upgradeLevels[i] = 0;
            }
        }
    }

    private void coverWithFog() {
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 22; y++) {
                this.fog[x][y] = true;
            }
        }
    }

    public final Army opponent() {
        GameCanvas c = GameCanvas.getInstance();
        return c.sides[0] == this ? c.sides[1] : c.sides[0];
    }

    /**
     * Gives the living units their moves back, brings a plane that has acted home, recomputes the
     * fog and returns the first unit that can act, which becomes selected, or -1.
     */
    public int startTurn() {
        GameCanvas c = GameCanvas.getInstance();
        if (this.specialCooldown > 0) {
            this.specialCooldown--;
        }
        if (this.specialType >= 0 && this.specialStage > 0) {
            this.specialType = -1;
            this.specialCooldown = 3;
        }
        coverWithFog();
        for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; i++) {
            Unit u = c.units[i];
            if (!u.dead) {
                u.movesLeft = u.movePoints;
                u.hasActed = false;
                reveal(u.tileX, u.tileY, u.sightRange);
            }
        }
        this.state = 10;
        this.targeting = false;
        this.selected = nextReadyUnit(-1);
        if (this.selected >= 0) {
            c.centerCamera(c.units[this.selected].pixelX, c.units[this.selected].pixelY);
        }
        return this.selected;
    }

    // The next own unit after from, wrapping round to from itself, that can still move or act.
    public final int nextReadyUnit(int from) {
        GameCanvas c = GameCanvas.getInstance();
        int start = from < this.firstUnit ? this.firstUnit - 1 : from;
        for (int n = 1; n <= this.unitCount; n++) {
            int i = this.firstUnit + (start - this.firstUnit + n) % this.unitCount;
            if (!c.units[i].dead && !c.units[i].hasActed && c.units[i].movesLeft >= 10) {
                return i;
            }
        }
        return -1;
    }

    public void onKeyPressed(short keys) {
        GameCanvas c = GameCanvas.getInstance();
        int newDown = keys & ~c.prevKeysDown;
        boolean picking = this.state >= 17 && this.state <= 20;
        if (this.state == 10 || picking) {
            c.setKeyState(keys);
        }
        if (picking && (newDown & 0x40) != 0) {
            cancelAction();
            return;
        }
        if ((newDown & 0x10) == 0) {
            return;
        }

        int tx = c.cursorTileX();
        int ty = c.cursorTileY();
        if (picking) {
            if (c.getDistanceAt(tx, ty) >= 0) {
                command(c, tx, ty);
            } else {
                cancelAction();
            }
            return;
        }
        if (this.state != 10) {
            return;
        }

        int i = c.activeUnits - 1;
        while (i >= 0 && (c.units[i].dead || c.units[i].tileX != tx || c.units[i].tileY != ty || this.fog[tx][ty])) {
            i--;
        }
        if (i >= this.firstUnit && i < this.firstUnit + this.unitCount) {
            c.clearDistanceMap();
            this.selected = i;
            c.selectUnit(i, true);
            c.updateCursorInfo();
            return;
        }
        if (this.selected < 0) {
            return;
        }
        Unit unit = c.units[this.selected];
        if (i >= 0) {
            if (c.units[i].side != unit.side && unit.canAttack(c.units[i])) {
                attack(unit, c.units[i]);
            }
            return;
        }
        if (!c.distanceMapCleared && c.getDistanceAt(tx, ty) >= 0) {
            c.findPath(tx, ty);
            if (c.pathLen > 0) {
                this.state = 11;
            }
        }
    }

    public void onKeyReleased(short keys) {
        if (this.state == 10 || this.state >= 17 && this.state <= 20) {
            GameCanvas.getInstance().setKeyState(keys);
        }
    }

    public final void cancelAction() {
        GameCanvas c = GameCanvas.getInstance();
        c.clearDistanceMap();
        this.selected = -1;
        this.state = 10;
        this.targeting = false;
        c.targetIdx = -1;
        c.updateCursorInfo();
    }

    // GameCanvas has marked the tiles the command can reach; the player now picks one.
    public final void performAction(Unit unit, int action) {
        this.state = action;
    }

    // 17 lays a mine, 18 sweeps an enemy mine, 19 repairs a vehicle or a bridge, 20 heals infantry.
    private void command(GameCanvas c, int tx, int ty) {
        Unit truck = c.units[this.selected];
        Unit u = c.unitAt(tx, ty);
        switch (this.state) {
            case 17: {
                int k = freeMarker();
                this.markerPos[k][0] = tx;
                this.markerPos[k][1] = ty;
                this.markerRemoved[k] = false;
                this.markerSeen[k] = false;
                this.supply--;
                break;
            }
            case 18:
                opponent().markerRemoved[opponent().mineAt(tx, ty)] = true;
                break;
            case 19:
                if (u == null) {
                    c.floodMarked(tx, ty);
                    break;
                }
                // fall through
            case 20:
                u.hp = u.maxHp;
                break;
            default:
                break;
        }
        truck.movesLeft -= truck.actionCost;
        truck.hasActed = true;
        c.clearDistanceMap();
        this.state = 10;
        c.updateCursorInfo();
    }

    /**
     * Damage is the attacker's power and its arm's level less the armour on the side that is hit,
     * at least 1; infantry in water take half.
     */
    public final void attack(Unit attacker, Unit defender) {
        GameCanvas c = GameCanvas.getInstance();
        int dir = direction(attacker.tileX - defender.tileX, attacker.tileY - defender.tileY);
        int turn = (dir - 2 * defender.facing + 8) % 8;
        int armour = defender.bonuses[turn <= 1 || turn == 7 ? 0 : (turn == 2 || turn == 6 ? 1 : 2)];
        int damage = attacker.power - armour;
        if (attacker.arm >= 0) {
            damage += this.upgradeLevels[attacker.arm];
        }
        if (damage < 1) {
            damage = 1;
        }
        if (defender.type <= 1 && c.terrainCost(defender.tileX, defender.tileY, false) == 100) {
            damage = (damage + 1) / 2;
        }
        attacker.facing = ((dir + 4) % 8) / 2;
        attacker.movesLeft -= attacker.actionCost;
        attacker.hasActed = true;
        hit(defender, damage);
        gainExperience(attacker.arm, damage);
        c.clearDistanceMap();
        c.updateCursorInfo();
    }

    private void hit(Unit u, int damage) {
        u.hp -= damage;
        if (u.hp <= 0) {
            u.hp = 0;
            u.dead = true;
        } else {
            u.busy = true;
            this.hitTimer = 16;
        }
    }

    private void gainExperience(int arm, int points) {
        if (arm < 0 || this.upgradeLevels[arm] >= 5) {
            return;
        }
        this.upgradePoints[arm] += points;
        if (this.upgradePoints[arm] >= upgradeCosts[arm][this.upgradeLevels[arm]]) {
            this.upgradePoints[arm] = 0;
            this.upgradeLevels[arm]++;
            showMessage(76);
        }
    }

    // The index into Unit.neighbourOffsets nearest to the direction (dx, dy).
    private static int direction(int dx, int dy) {
        int sx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int sy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        if (Math.abs(dx) > 2 * Math.abs(dy)) {
            sy = 0;
        } else if (Math.abs(dy) > 2 * Math.abs(dx)) {
            sx = 0;
        }
        int k = 7;
        while (k > 0 && (Unit.neighbourOffsets[k][0] != sx || Unit.neighbourOffsets[k][1] != sy)) {
            k--;
        }
        return k;
    }

    public void update() {
        GameCanvas c = GameCanvas.getInstance();
        if (this.hitTimer > 0 && --this.hitTimer == 0) {
            for (int i = 0; i < c.unitCount; i++) {
                c.units[i].busy = false;
            }
        }
        if (this.specialType >= 0 && this.specialStage == 0) {
            flySpecial(c);
        }
        if (this.state == 11) {
            walk(c);
        } else if (this.state == 25) {
            if (c.targetIdx < 0 || c.updateScroll(c.units[c.targetIdx].tileX, c.units[c.targetIdx].tileY) == 0) {
                this.state = 10;
                this.targeting = false;
                c.updateCursorInfo();
            }
        }
    }

    /**
     * Moves the selected unit two pixels toward the next tile of the path. On each tile it looks
     * around; an enemy mine there goes off and ends the walk. At the end the unit keeps the moves
     * the flood left on its tile and is flooded again from there.
     */
    private void walk(GameCanvas c) {
        Unit u = c.units[this.selected];
        int[] next = c.pathBuf[c.pathLen - 1];
        int dx = c.tileToPixelX(next[0]) - u.pixelX;
        int dy = c.tileToPixelY(next[1]) - u.pixelY;
        u.facing = direction(dx, dy) / 2;
        u.pixelX += dx > 0 ? 2 : (dx < 0 ? -2 : 0);
        u.pixelY += dy > 0 ? 2 : (dy < 0 ? -2 : 0);
        c.centerCamera(u.pixelX, u.pixelY);
        if (u.pixelX != c.tileToPixelX(next[0]) || u.pixelY != c.tileToPixelY(next[1])) {
            return;
        }

        u.tileX = next[0];
        u.tileY = next[1];
        c.pathLen--;
        reveal(u.tileX, u.tileY, u.sightRange);
        Army enemy = opponent();
        int k = enemy.mineAt(u.tileX, u.tileY);
        if (k >= 0) {
            enemy.markerRemoved[k] = true;
            enemy.markerSeen[k] = true;
            hit(u, 5);
            c.pathLen = 0;
        }
        if (c.pathLen == 0) {
            u.movesLeft = k >= 0 ? 0 : c.getDistanceAt(u.tileX, u.tileY);
            this.state = 10;
            c.clearDistanceMap();
            if (!u.dead) {
                c.selectUnit(this.selected, true);
            }
            c.updateCursorInfo();
        }
    }

    /**
     * The launch starts from the side's own map edge (left for player 0, right for player 1) on
     * the target's row.
     */
    public final void launchSpecial(int x, int y, int type) {
        GameCanvas c = GameCanvas.getInstance();
        this.specialType = type;
        this.specialStage = 0;
        this.targetPixelX = c.tileToPixelX(c.toTileX(x));
        this.targetPixelY = c.tileToPixelY(c.toTileY(y));
        this.specialPixelX = this.playerIndex == 0 ? 0 : c.mapPixelW - c.tileWidth;
        this.specialPixelY = this.targetPixelY;
        this.specialTileX = c.toTileX(this.specialPixelX);
        this.specialTileY = c.toTileY(this.specialPixelY);
    }

    /**
     * Flies four pixels toward the target. An enemy gun of type 9 or 10 within its range shoots
     * the plane down; over the target the recon reveals the area, the fighter downs an enemy plane
     * within two tiles and the bomber hits the units next to it and breaks a bridge there.
     */
    private void flySpecial(GameCanvas c) {
        int dx = this.targetPixelX - this.specialPixelX;
        this.specialPixelX += dx > 4 ? 4 : (dx < -4 ? -4 : dx);
        this.specialTileX = c.toTileX(this.specialPixelX);
        Army enemy = opponent();
        for (int i = enemy.firstUnit; i < enemy.firstUnit + enemy.unitCount; i++) {
            Unit u = c.units[i];
            if (!u.dead && (u.type == 9 || u.type == 10)
                    && distance2(u, this.specialTileX, this.specialTileY) <= u.attackRange * u.attackRange) {
                report(this, this.specialType);
                this.specialType = -1;
                this.specialCooldown = 3;
                return;
            }
        }
        if (this.specialPixelX != this.targetPixelX) {
            return;
        }

        this.specialStage = 1;
        switch (this.specialType) {
            case 0:
                reveal(this.specialTileX, this.specialTileY, 3);
                if (this != c.sides[c.activeSide]) {
                    showMessage(72);
                }
                break;
            case 1:
                if (enemy.specialType >= 0 && (enemy.specialTileX - this.specialTileX) * (enemy.specialTileX - this.specialTileX)
                        + (enemy.specialTileY - this.specialTileY) * (enemy.specialTileY - this.specialTileY) <= 4) {
                    report(enemy, enemy.specialType);
                    enemy.specialType = -1;
                    enemy.specialCooldown = 3;
                }
                break;
            case 2:
                for (int i = 0; i < c.activeUnits; i++) {
                    if (!c.units[i].dead && distance2(c.units[i], this.specialTileX, this.specialTileY) <= 1) {
                        hit(c.units[i], 4);
                    }
                }
                c.floodFrom(this.specialTileX, this.specialTileY);
                break;
            default:
                break;
        }
    }

    protected static int distance2(Unit u, int x, int y) {
        return (u.tileX - x) * (u.tileX - x) + (u.tileY - y) * (u.tileY - y);
    }

    // Texts 73..75 tell the viewer it lost its recon, fighter or bomber; 69..71 that the enemy did.
    private void report(Army loser, int type) {
        GameCanvas c = GameCanvas.getInstance();
        showMessage((loser == c.sides[c.activeSide] ? 73 : 69) + type);
    }

    private void showMessage(int textId) {
        this.message = textId;
        this.messageEnd = GameCanvas.currentTime + 2000L;
    }

    // Vehicles on a bridge that breaks sink; infantry swim.
    public final void drownUnit(Unit u) {
        if (u.type > 1) {
            u.hp = 0;
            u.dead = true;
        }
    }

    public final int mineAt(int x, int y) {
        for (int k = 0; k < 15; k++) {
            if (!this.markerRemoved[k] && this.markerPos[k][0] == x && this.markerPos[k][1] == y) {
                return k;
            }
        }
        return -1;
    }

    public final int freeMarker() {
        int k = 0;
        while (k < 15 && !this.markerRemoved[k]) {
            k++;
        }
        return k < 15 ? k : -1;
    }

    // The side's own units do not enter its live mines.
    public final boolean isBlocked(int x, int y) {
        return mineAt(x, y) >= 0;
    }

    // A live mine of this side blocks the given player once that player knows of it.
    public final boolean blocks(int x, int y, int player) {
        int k = mineAt(x, y);
        return k >= 0 && (player == this.playerIndex || this.markerSeen[k]);
    }

    // Clears the fog within range tiles; enemy mines there become seen.
    public final void reveal(int x, int y, int range) {
        GameCanvas c = GameCanvas.getInstance();
        for (int tx = x - range; tx <= x + range; tx++) {
            for (int ty = y - range; ty <= y + range; ty++) {
                if (c.inBounds(tx, ty) && (tx - x) * (tx - x) + (ty - y) * (ty - y) <= range * range) {
                    this.fog[tx][ty] = false;
                }
            }
        }
        Army enemy = opponent();
        for (int k = 0; k < 15; k++) {
            int mx = enemy.markerPos[k][0] - x;
            int my = enemy.markerPos[k][1] - y;
            if (!enemy.markerRemoved[k] && mx * mx + my * my <= range * range) {
                enemy.markerSeen[k] = true;
            }
        }
    }

    /**
     * A strip at the top names the unit under the cursor, or the selected one, with its hp, when
     * the viewer can see it; the round is at the bottom, and a report of the last event shows for
     * two seconds.
     */
    public final void drawHud(Graphics g, Image[] images) {
        GameCanvas c = GameCanvas.getInstance();
        g.setClip(0, 0, 128, 118);
        int i = c.selectedUnitIdx >= 0 ? c.selectedUnitIdx : this.selected;
        if (i >= 0 && !c.sides[c.activeSide].fog[c.units[i].tileX][c.units[i].tileY]) {
            Unit u = c.units[i];
            g.setColor(233, 210, 169);
            g.fillRect(0, 0, 128, 13);
            TextPager.drawText(g, 86 + u.type, -4, 1, Graphics.LEFT);
            g.setColor(0);
            g.drawString(u.hp + "/" + u.maxHp, 126, 0, Graphics.RIGHT | Graphics.TOP);
        }
        g.setColor(16777215);
        g.drawString("第" + ((c.turnCount >> 1) + 1) + "回合", 64, 116, Graphics.HCENTER | Graphics.BOTTOM);
        if (this.message >= 0 && GameCanvas.currentTime < this.messageEnd) {
            g.setColor(233, 210, 169);
            g.fillRect(4, 50, 120, 16);
            TextPager.drawText(g, this.message, 58, 52, Graphics.HCENTER);
        }
        c.drawLeftBadge(g, c.softKeyBadge);
        c.drawRightBadge(g, c.subState);
    }
}
