/**
 * One unit on the map. Types 0..12 are named by texts 86..98: infantry (0, 1), medium and light
 * tanks (2, 3, 4, 7), heavy tanks (5, 6, 8), heavy guns that also shoot planes (9, 10) and
 * engineer trucks (11, 12). Only the trucks have commands.
 */
public final class Unit {
    /**
     * The eight steps around a tile, clockwise from up. The even entries are up, right, down and
     * left, and facing is the even index halved.
     */
    public static int[][] neighbourOffsets = {
        {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };

    /**
     * Per type: movePoints, sightRange, power, attackRange, front, side and rear armour, moveBonus,
     * actionCost and arm (0 infantry, 1 light tank, 2 heavy tank, 3 artillery, -1 none). Infantry
     * have the moveBonus to wade through water, which costs 100 to enter.
     */
    private static int[][] typeTable = {
        {30, 3, 4, 1, 0, 0, 0, 80, 10, 0},
        {30, 3, 4, 1, 0, 0, 0, 80, 10, 0},
        {60, 3, 6, 2, 3, 2, 1, 5, 20, 1},
        {60, 3, 7, 2, 4, 2, 1, 5, 20, 1},
        {60, 4, 5, 1, 2, 1, 1, 10, 20, 1},
        {40, 3, 7, 2, 5, 3, 2, 0, 20, 2},
        {40, 3, 9, 2, 5, 3, 2, 0, 20, 2},
        {50, 3, 8, 2, 5, 3, 1, 5, 20, 1},
        {40, 3, 9, 2, 6, 4, 2, 0, 20, 2},
        {20, 4, 8, 3, 2, 1, 0, 0, 20, 3},
        {20, 4, 8, 3, 2, 1, 0, 0, 20, 3},
        {60, 3, 0, 0, 1, 1, 1, 10, 20, -1},
        {60, 3, 0, 0, 1, 1, 1, 10, 20, -1}
    };

    public int id;
    public int type;
    public int side;
    // The level the unit was given by its level file; each level adds one to power.
    public int status;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int facing;
    public int hp;
    public int maxHp;
    public boolean dead;
    public boolean hasActed;
    public int movesLeft;
    public int movePoints;
    public int sightRange;
    public int power;
    public int attackRange;
    public int[] bonuses = new int[3];
    public int moveBonus;
    public int actionCost;
    public int arm;
    /**
     * First of the type's 14 images: one per facing, and the two hit-flash frames at +9 and +10.
     */
    public int imageBase;
    public boolean busy;
    public int busyTimer;

    public final void init(int col, int row, int id, int type, int side, int level) {
        int[] t = typeTable[type];
        this.id = id;
        this.type = type;
        this.side = side;
        this.status = level;
        this.tileX = col;
        this.tileY = row;
        GameCanvas c = GameCanvas.getInstance();
        this.pixelX = c.tileToPixelX(col);
        this.pixelY = c.tileToPixelY(row);
        // Side 0 starts facing up, the others down.
        this.facing = side == 0 ? 0 : 2;
        this.movePoints = t[0];
        this.movesLeft = t[0];
        this.sightRange = t[1];
        this.power = t[2] + level;
        this.attackRange = t[3];
        this.bonuses[0] = t[4];
        this.bonuses[1] = t[5];
        this.bonuses[2] = t[6];
        this.moveBonus = t[7];
        this.actionCost = t[8];
        this.arm = t[9];
        this.maxHp = 10;
        this.hp = 10;
        this.imageBase = 167 + 14 * type;
        this.dead = false;
        this.hasActed = false;
        this.busy = false;
    }

    // A unit can fire or give a command once a turn, while it has actionCost moves left.
    public final boolean canAct() {
        return !this.dead && !this.hasActed && this.movesLeft >= this.actionCost;
    }

    public final boolean canAttack(Unit other) {
        int dx = other.tileX - this.tileX;
        int dy = other.tileY - this.tileY;
        return !other.dead && canAct() && dx * dx + dy * dy <= this.attackRange * this.attackRange;
    }

    // Entry 34: a wounded infantry of the same side.
    public final boolean canRepairAt(int x, int y) {
        Unit u = GameCanvas.getInstance().unitAt(x, y);
        return canAct() && u != null && u.side == this.side && u.type <= 1 && u.hp < u.maxHp;
    }

    // Entry 35: a damaged vehicle of the same side, or a broken bridge.
    public final boolean canHealAt(int x, int y) {
        GameCanvas c = GameCanvas.getInstance();
        Unit u = c.unitAt(x, y);
        if (u == null) {
            return canAct() && c.terrainTypeAt(x, y) == 5;
        }
        return canAct() && u.side == this.side && u.type > 1 && u.hp < u.maxHp;
    }

    // Entry 36: a mine on a free land tile, while the side has mines and a free marker left.
    public final boolean canBuildAt(int x, int y) {
        GameCanvas c = GameCanvas.getInstance();
        Army own = c.sides[this.side];
        int terrain = c.terrainTypeAt(x, y);
        return canAct() && own.supply > 0 && own.freeMarker() >= 0 && (terrain <= 2 || terrain == 4)
                && own.opponent().mineAt(x, y) < 0;
    }

    // Entry 37: an enemy mine this side has seen.
    public final boolean canDemolishAt(int x, int y) {
        Army enemy = GameCanvas.getInstance().sides[this.side].opponent();
        int k = enemy.mineAt(x, y);
        return canAct() && k >= 0 && enemy.markerSeen[k];
    }

    public final boolean cannotRepair() {
        return this.type < 11;
    }

    public final boolean cannotHeal() {
        return this.type < 11;
    }

    public final boolean cannotBuild() {
        return this.type < 11;
    }

    public final boolean cannotDemolish() {
        return this.type < 11;
    }
}
