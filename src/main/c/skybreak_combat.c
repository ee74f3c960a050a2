/*
 * The combat simulation behind CombatSession. One session flies a run of sectors in a 540x900
 * design space at 60 ticks a second: waves of enemies by sector, the player's guns by loadout,
 * shots and hits, pickups, abilities that recharge and a boss on every fifth sector. Clearing a
 * sector offers an in-flight upgrade and moves on to the next; clearing a boss sector, or the
 * boss of a practice run, ends the run. Everything random comes from a generator seeded by the
 * sector number, so one sector and one input always play the same. snapshot writes the state as
 * host-order int32 words: a 62-word header, then 12 words per actor.
 */
#include <jni.h>
#include <math.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum Phase { READY, FLYING, CLEARED, DEFEATED, UPGRADING, REVIVING };
enum Ability { ROCKETS, SONIC, ROCKET_MODE, NUKE, LASER, EMP, CYCLE_WEAPON };
enum Upgrade { WEAPONS, ARMOR, REACTOR, LASER_LEVEL, ROCKET_LEVEL, EMP_LEVEL, NUKE_LEVEL, UPGRADES };
enum Actor { ENEMY, SHOT, PICKUP, EFFECT };
/* Loadout values in the order CombatSession.start passes them. */
enum Gear { L_ARMOR, L_BARRELS, L_DAMAGE, L_FIRE, L_ROCKETS, L_SONIC, L_FORCE, L_MOBILITY, L_GUARD,
            L_LASER, L_EMP, L_NUKE, GEAR };
/* Enemy kinds index FlightView.ENEMIES; kind 2 is the boss. */
enum Kind { SCOUT, GUNSHIP, BOSS, TOWER, HOVER, INTERCEPTOR, TANK, BATTERY, BOAT, DESTROYER };
/* Projectile art indices, one per entry of shots.json. */
enum Projectile { PULSE, RAIL, ROCKET, BOLT, SHELL, MISSILE, TRACKER };
/* Effect kinds as FlightView reads them. */
enum Effect { SONIC_RING, HULL_HIT, DESTROYED, BOSS_DESTROYED, COLLECTED, SHIELD_HIT, DOME_UP,
              CASCADE, EMP_STRIKE, SPARK, SECOND_PHASE };
/* Pickup items index FlightView.LOOT. */
enum Item { BOOST, DOME, RAILGUN, ROCKET_PACK, REPAIR, ALLOY2, CRYSTAL1, CREDITS50, ALLOY5, CRYSTALS3,
            SHIELD_CHARGE, ENERGY, FULL_REPAIR };

#define HEADER 62
#define RECORD 12
#define MAX_ENEMIES 40
#define MAX_SHOTS 600
#define MAX_PICKUPS 40
#define MAX_EFFECTS 100
#define LEVEL_CAP 5
#define AIM_TICKS 35

typedef struct {
    int kind, hp, aim, reload, lock, dash, phase;
    float x, y, homeX, homeY, aimX, aimY;
    long long age;
} Enemy;

typedef struct {
    int type, damage, magnetic, target;
    bool hostile, pierce;
    float x, y, vx, vy;
    uint64_t struck;
} Shot;

typedef struct {
    int item;
    float x, y;
} Pickup;

typedef struct {
    int kind, item, age;
    float x, y;
    long long sequence;
} Spark;

typedef struct {
    int gear[GEAR], levels[UPGRADES];
    int phase, hull, hullMax, shields, shieldMax, shieldTimer, revives, volley, hurt, dome;
    int rocketWait, sonicWait, laserWait, beam, lock, locked, charge, empWait, freeze;
    int stageTicks, reload, launcher, mode, modeTicks, wave, waveDelay, clearDelay;
    int bossMax, bossVolley, bossInterval;
    bool practice, secondPhase;
    long long stage, cleared, score, ticks, alloy, crystals, defeated, collected, sequence;
    float x, y, targetX, targetY;
    uint64_t random;
    Enemy enemies[MAX_ENEMIES];
    Shot shots[MAX_SHOTS];
    Pickup pickups[MAX_PICKUPS];
    Spark effects[MAX_EFFECTS];
    int enemyCount, shotCount, pickupCount, effectCount;
} Session;

static const int BASE_HP[] = {20, 34, 0, 40, 24, 22, 46, 40, 30, 60};
static const int FIRE_PERIOD[] = {150, 110, 0, 120, 140, 100, 130, 160, 140, 100};
static const int ORBITAL_POOL[] = {SCOUT, GUNSHIP, HOVER, INTERCEPTOR};
static const int SURFACE_POOL[] = {TANK, TOWER, BOAT, BATTERY, DESTROYER};

static uint64_t mix(uint64_t value) {
    value = (value ^ (value >> 30)) * 0xBF58476D1CE4E5B9ULL;
    value = (value ^ (value >> 27)) * 0x94D049BB133111EBULL;
    return value ^ (value >> 31);
}

static int roll(Session *s, int bound) {
    s->random += 0x9E3779B97F4A7C15ULL;
    return (int) (mix(s->random) % (uint64_t) bound);
}

/* Sector numbers far past any campaign are scaled as this one, so numbers stay in range. */
static long long level(long long stage) {
    return stage < 1 ? 1 : stage > 100000 ? 100000 : stage;
}

static bool bossStage(long long stage) {
    return stage % 5 == 0;
}

static int waveCount(long long stage) {
    return 2 + (int) (level(stage) / 8 < 3 ? level(stage) / 8 : 3);
}

/* Sectors that FlightSector calls orbital meet flying enemies; the rest meet ground and sea units. */
static int waveKind(long long stage, int wave) {
    bool orbital = stage % 5 == 0 || stage % 5 == 1 || stage % 5 == 3;
    int size = orbital ? 4 : 5;
    int open = 2 + (int) (level(stage) / 3 < size ? level(stage) / 3 : size);
    if (open > size) open = size;
    int pick = (int) (mix((uint64_t) stage * 16 + (uint64_t) wave) % (uint64_t) open);
    return orbital ? ORBITAL_POOL[pick] : SURFACE_POOL[pick];
}

static int waveSize(long long stage, int wave) {
    long long size = 3 + wave + level(stage) / 4;
    return size > 10 ? 10 : (int) size;
}

static int enemyHp(int kind, long long stage) {
    return (int) (BASE_HP[kind] * (100 + 12 * (level(stage) - 1)) / 100);
}

static int bossHp(long long stage) {
    long long cycle = level(stage) / 5 < 1 ? 1 : level(stage) / 5;
    return (int) (600 * (100 + 25 * (cycle - 1)) / 100);
}

static int rating(const int *gear) {
    static const int weights[GEAR] = {10, 40, 25, 20, 15, 12, 10, 8, 18, 30, 30, 40};
    long long total = 0;
    for (int i = 0; i < GEAR; i++) total += (long long) weights[i] * (gear[i] > 0 ? gear[i] : 0);
    return total > 2000000000LL ? 2000000000 : (int) total;
}

static int rocketLevel(const Session *s) { return s->gear[L_ROCKETS] + s->levels[ROCKET_LEVEL]; }
static int reactor(const Session *s) { return s->levels[REACTOR]; }
static int atLeast(int floor, int value) { return value < floor ? floor : value; }
static int gunDamage(const Session *s) { return 10 + 4 * s->gear[L_DAMAGE] + 5 * s->levels[WEAPONS]; }
static int reloadPeriod(const Session *s) { return atLeast(4, 18 - 2 * s->gear[L_FIRE] - 2 * reactor(s)); }
static int rocketFull(const Session *s) { return atLeast(180, 540 - 40 * rocketLevel(s) - 30 * reactor(s)); }
static int sonicFull(const Session *s) { return atLeast(240, 600 - 40 * s->gear[L_SONIC] - 30 * reactor(s)); }
static int laserFull(const Session *s) { return atLeast(360, 900 - 100 * s->levels[LASER_LEVEL] - 40 * reactor(s)); }
static int empFull(const Session *s) { return atLeast(600, 1500 - 150 * s->levels[EMP_LEVEL] - 60 * reactor(s)); }
static int nukeTarget(const Session *s) { return atLeast(600, 3000 - 400 * s->levels[NUKE_LEVEL]); }

static void effect(Session *s, int kind, float x, float y, int item) {
    if (s->effectCount == MAX_EFFECTS) {
        memmove(s->effects, s->effects + 1, sizeof(Spark) * (MAX_EFFECTS - 1));
        s->effectCount--;
    }
    s->effects[s->effectCount++] = (Spark) {kind, item, 0, x, y, ++s->sequence};
}

static void shoot(Session *s, int type, float x, float y, float angle, float speed, int damage,
                  bool hostile) {
    if (s->shotCount == MAX_SHOTS) return;
    Shot *shot = &s->shots[s->shotCount++];
    *shot = (Shot) {type, damage, 0, -1, hostile, type == RAIL, x, y,
                    sinf(angle) * speed, -cosf(angle) * speed, 0};
}

/* Aims from a point at another: angle 0 is straight up, as the player's guns fire. */
static float heading(float fromX, float fromY, float toX, float toY) {
    return atan2f(toX - fromX, fromY - toY);
}

static int nearest(const Session *s, float x, float y, float reach) {
    int best = -1;
    float bestDistance = reach * reach;
    for (int i = 0; i < s->enemyCount; i++) {
        float dx = s->enemies[i].x - x, dy = s->enemies[i].y - y;
        if (s->enemies[i].y > 0 && dx * dx + dy * dy < bestDistance) {
            bestDistance = dx * dx + dy * dy;
            best = i;
        }
    }
    return best;
}

static void spawn(Session *s, int kind, float homeX, float homeY, float entry) {
    if (s->enemyCount == MAX_ENEMIES) return;
    Enemy *e = &s->enemies[s->enemyCount++];
    *e = (Enemy) {kind, kind == BOSS ? s->bossMax : enemyHp(kind, s->stage), 0,
                  60 + roll(s, 120), 0, 0, roll(s, 7), homeX, entry, homeX, homeY, 0, 0, 0};
    if (kind == BOSS) e->reload = s->bossInterval;
}

static void spawnWave(Session *s) {
    int wave = s->wave++;
    if (wave == waveCount(s->stage) || s->practice) {
        long long cycle = level(s->stage);
        s->bossMax = bossHp(s->stage);
        s->bossVolley = 5 + (int) (cycle / 10 < 6 ? cycle / 10 : 6);
        s->bossInterval = 110 - (int) (cycle < 60 ? cycle : 60);
        s->secondPhase = false;
        spawn(s, BOSS, 270, 170, -60);
        int escort = s->stage % 5 == 0 ? GUNSHIP : TANK;
        spawn(s, escort, 110, 250, -30);
        spawn(s, escort, 430, 250, -30);
        return;
    }
    int kind = waveKind(s->stage, wave), size = waveSize(s->stage, wave);
    int perRow = size > 6 ? (size + 1) / 2 : size;
    for (int i = 0; i < size; i++) {
        int row = i / perRow, column = i % perRow;
        int inRow = row == 0 ? perRow : size - perRow;
        spawn(s, kind, 70 + 400 * (column + 0.5f) / inRow, 140 + 80 * row, -30 - 45 * i);
    }
}

static void beginStage(Session *s, long long stage) {
    s->stage = stage;
    s->random = mix((uint64_t) stage * 0x9E3779B97F4A7C15ULL);
    s->stageTicks = 0;
    s->wave = 0;
    s->waveDelay = 30;
    s->clearDelay = 60;
    s->enemyCount = s->shotCount = s->pickupCount = 0;
    s->bossMax = s->bossVolley = s->bossInterval = 0;
    s->lock = 0;
    s->locked = -1;
    s->phase = FLYING;
}

static void launch(Session *s, const int *gear, long long stage, bool practice) {
    memset(s, 0, sizeof(Session));
    memcpy(s->gear, gear, sizeof(s->gear));
    s->practice = practice;
    s->levels[LASER_LEVEL] = gear[L_LASER];
    s->levels[EMP_LEVEL] = gear[L_EMP];
    s->levels[NUKE_LEVEL] = gear[L_NUKE];
    s->hullMax = s->hull = atLeast(1, gear[L_ARMOR]);
    s->shieldMax = s->shields = gear[L_GUARD];
    s->volley = atLeast(1, gear[L_BARRELS]);
    s->revives = practice ? 0 : 2;
    s->x = s->targetX = 270;
    s->y = s->targetY = 780;
    s->reload = reloadPeriod(s);
    beginStage(s, stage);
}

static void drop(Session *s, float x, float y) {
    static const int table[] = {ALLOY2, ALLOY2, CRYSTAL1, CREDITS50, CREDITS50, BOOST, REPAIR, DOME,
                                ROCKET_PACK, SHIELD_CHARGE, ENERGY, ALLOY5, CRYSTALS3, RAILGUN, FULL_REPAIR};
    if (s->pickupCount == MAX_PICKUPS || roll(s, 100) >= 30) return;
    s->pickups[s->pickupCount++] = (Pickup) {table[roll(s, 15)], x, y};
}

static void hurtEnemy(Session *s, int index, int damage) {
    Enemy *e = &s->enemies[index];
    if (e->hp <= 0) return;
    e->hp -= damage;
    if (s->levels[NUKE_LEVEL] > 0) s->charge += damage;
    if (e->kind == BOSS && !s->secondPhase && e->hp > 0 && e->hp * 2 <= s->bossMax) {
        s->secondPhase = true;
        s->bossVolley += 2;
        s->bossInterval = s->bossInterval * 2 / 3;
        effect(s, SECOND_PHASE, e->x, e->y, 0);
    }
    if (e->hp > 0) return;
    s->defeated++;
    s->score += 20 + 6 * e->kind + 2 * level(s->stage) + (e->kind == BOSS ? 500 : 0);
    effect(s, e->kind == BOSS ? BOSS_DESTROYED : DESTROYED, e->x, e->y, 0);
    for (int i = e->kind == BOSS ? 3 : 1; i > 0; i--) drop(s, e->x + 20 * (i - 2), e->y);
}

/* Removes destroyed enemies; shots keep their target index valid or lose it. */
static void sweep(Session *s) {
    int kept = 0, moved[MAX_ENEMIES];
    for (int i = 0; i < s->enemyCount; i++) {
        moved[i] = s->enemies[i].hp > 0 ? kept : -1;
        if (s->enemies[i].hp > 0) s->enemies[kept++] = s->enemies[i];
    }
    for (int i = 0; i < s->shotCount; i++)
        if (s->shots[i].target >= 0) s->shots[i].target = moved[s->shots[i].target];
    s->locked = s->locked >= 0 ? moved[s->locked] : -1;
    s->enemyCount = kept;
}

static void clearHostileShots(Session *s, float x, float y, float radius) {
    int kept = 0;
    for (int i = 0; i < s->shotCount; i++) {
        Shot *shot = &s->shots[i];
        float dx = shot->x - x, dy = shot->y - y;
        if (shot->hostile && dx * dx + dy * dy < radius * radius) continue;
        s->shots[kept++] = *shot;
    }
    s->shotCount = kept;
}

static void hitPlayer(Session *s, int damage) {
    if (s->phase != FLYING) return;
    if (s->dome > 0 || s->hurt > 30) {
        effect(s, SPARK, s->x, s->y, 0);
        return;
    }
    if (s->shields > 0) {
        s->shields--;
        effect(s, SHIELD_HIT, s->x, s->y, 0);
        return;
    }
    s->hull = s->hull > damage ? s->hull - damage : 0;
    s->hurt = 60;
    effect(s, HULL_HIT, s->x, s->y, 0);
    if (s->hull == 0) s->phase = s->revives > 0 ? REVIVING : DEFEATED;
}

static void collect(Session *s, int item) {
    switch (item) {
        case BOOST: if (s->volley < atLeast(1, s->gear[L_BARRELS]) + 6) s->volley++; break;
        case DOME: s->dome = (3 + s->gear[L_FORCE]) * 60; break;
        case RAILGUN: s->mode = 1; s->modeTicks = 480; break;
        case ROCKET_PACK: s->rocketWait = 0; break;
        case REPAIR: s->hull = s->hull + 3 < s->hullMax ? s->hull + 3 : s->hullMax; break;
        case ALLOY2: s->alloy += 2; break;
        case CRYSTAL1: s->crystals += 1; break;
        case CREDITS50: s->score += 250; break;
        case ALLOY5: s->alloy += 5; break;
        case CRYSTALS3: s->crystals += 3; break;
        case SHIELD_CHARGE: if (s->shields < s->shieldMax + 1) s->shields++; break;
        case ENERGY: s->rocketWait = s->sonicWait = s->laserWait = s->empWait = 0; s->charge += 300; break;
        case FULL_REPAIR: s->hull = s->hullMax; break;
    }
    s->collected++;
    effect(s, COLLECTED, s->x, s->y, item);
}

static void firePlayer(Session *s) {
    int type = s->mode == 1 ? RAIL : s->mode == 2 ? TRACKER : PULSE;
    int damage = gunDamage(s) * (type == RAIL ? 2 : 1) + (type == TRACKER ? gunDamage(s) / 4 : 0);
    float spread = type == PULSE ? 0.07f : 0.025f, speed = type == RAIL ? 16 : 11;
    for (int k = 0; k < s->volley; k++) {
        float barrel = s->gear[L_BARRELS] > 1 ? (k % 2 ? 8.0f : -8.0f) : 0;
        shoot(s, type, s->x + barrel, s->y - 20, (k - (s->volley - 1) / 2.0f) * spread, speed, damage, false);
        if (type == TRACKER && s->lock && s->shotCount > 0) s->shots[s->shotCount - 1].target = s->locked;
    }
}

static void fireRockets(Session *s, int count) {
    for (int k = 0; k < count; k++) {
        shoot(s, ROCKET, s->x + (k % 2 ? 12 : -12), s->y, (k % 2 ? 0.5f : -0.5f), 8,
              30 + 10 * rocketLevel(s), false);
        if (s->shotCount > 0) s->shots[s->shotCount - 1].target = nearest(s, s->x, s->y, 2000);
    }
}

static void moveEnemy(Session *s, Enemy *e) {
    if (e->y < e->homeY) {
        e->y = e->y + 2.4f < e->homeY ? e->y + 2.4f : e->homeY;
        return;
    }
    if (e->kind == INTERCEPTOR) {
        if (e->dash > 0) {
            e->homeX += 3.0f * e->lock;
            if (e->homeX < 50 || e->homeX > 490) e->lock = -e->lock;
            if (--e->dash == 0) e->lock = 0;
        } else if (e->age % 200 == 199) {
            e->dash = 40;
            e->lock = s->x < e->homeX ? -1 : 1;
        }
    }
    bool ground = e->kind == TOWER || e->kind == TANK || e->kind == BATTERY || e->kind >= BOAT;
    float sway = e->kind == BOSS ? 150 : ground ? 12 : 30;
    float rate = e->kind == BOSS ? 0.012f : 0.033f;
    e->x = e->homeX + sinf(e->age * rate + e->phase) * sway;
}

static void enemyFire(Session *s, Enemy *e) {
    if (e->aim > 0) {
        if (--e->aim > 0) return;
        float angle = heading(e->x, e->y, e->aimX, e->aimY);
        if (e->kind == BOSS) {
            for (int k = 0; k < s->bossVolley; k++) {
                shoot(s, SHELL, e->x, e->y + 30, angle + (k - (s->bossVolley - 1) / 2.0f) * 0.18f, 3.2f, 2, true);
                if (s->secondPhase && s->shotCount > 0) s->shots[s->shotCount - 1].magnetic = 1;
            }
            e->reload = atLeast(1, s->bossInterval - AIM_TICKS);
        } else {
            bool missile = e->kind == BATTERY || e->kind == DESTROYER;
            shoot(s, missile ? MISSILE : BOLT, e->x, e->y + 12, angle, missile ? 3.0f : 4.0f, missile ? 2 : 1, true);
            long long pace = 100 + 3 * (level(s->stage) < 100 ? level(s->stage) : 100);
            e->reload = (int) (FIRE_PERIOD[e->kind] * 100 / pace);
        }
        return;
    }
    if (e->y < 40 || --e->reload > 0) return;
    e->aim = AIM_TICKS;
    e->aimX = s->x;
    e->aimY = s->y;
}

static void steer(Shot *shot, const Enemy *target) {
    float speed = sqrtf(shot->vx * shot->vx + shot->vy * shot->vy);
    float want = atan2f(target->x - shot->x, shot->y - target->y);
    float now = atan2f(shot->vx, -shot->vy);
    float turn = remainderf(want - now, 2 * (float) M_PI);
    now += turn > 0.12f ? 0.12f : turn < -0.12f ? -0.12f : turn;
    shot->vx = sinf(now) * speed;
    shot->vy = -cosf(now) * speed;
}

static void moveShots(Session *s) {
    int kept = 0;
    for (int i = 0; i < s->shotCount; i++) {
        Shot *shot = &s->shots[i];
        if (shot->target >= 0 && !shot->hostile) steer(shot, &s->enemies[shot->target]);
        if (shot->magnetic > 0) {
            shot->magnetic++;
            shot->vx += (s->x > shot->x ? 0.03f : -0.03f);
        }
        shot->x += shot->vx;
        shot->y += shot->vy;
        bool gone = shot->x < -40 || shot->x > 580 || shot->y < -60 || shot->y > 960;
        if (!gone && shot->hostile) {
            float dx = shot->x - s->x, dy = shot->y - s->y;
            float reach = s->dome > 0 ? 48 : 14;
            if (dx * dx + dy * dy < reach * reach) {
                hitPlayer(s, shot->damage);
                gone = true;
            }
        } else if (!gone) {
            for (int j = 0; j < s->enemyCount && !gone; j++) {
                Enemy *e = &s->enemies[j];
                float dx = shot->x - e->x, dy = shot->y - e->y, reach = e->kind == BOSS ? 44 : 18;
                if (e->hp <= 0 || (shot->struck >> j & 1) || dx * dx + dy * dy >= reach * reach) continue;
                hurtEnemy(s, j, shot->damage);
                effect(s, SPARK, shot->x, shot->y, 0);
                shot->struck |= 1ULL << j;
                gone = !shot->pierce;
            }
        }
        if (!gone) s->shots[kept++] = *shot;
    }
    s->shotCount = kept;
}

static void movePickups(Session *s) {
    int kept = 0;
    float reach = 60 + 6.0f * s->gear[L_MOBILITY];
    for (int i = 0; i < s->pickupCount; i++) {
        Pickup *p = &s->pickups[i];
        float dx = s->x - p->x, dy = s->y - p->y, distance = sqrtf(dx * dx + dy * dy);
        if (distance < 26) {
            collect(s, p->item);
            continue;
        }
        p->y += 1.2f;
        if (distance < reach) {
            p->x += dx / distance * 2.5f;
            p->y += dy / distance * 2.5f;
        }
        if (p->y < 940) s->pickups[kept++] = *p;
    }
    s->pickupCount = kept;
}

static void ageEffects(Session *s) {
    int kept = 0;
    for (int i = 0; i < s->effectCount; i++) {
        Spark *e = &s->effects[i];
        if (++e->age <= (e->kind == SPARK ? 12 : 48)) s->effects[kept++] = *e;
    }
    s->effectCount = kept;
}

static void movePlayer(Session *s) {
    float speed = 5 + 0.5f * s->gear[L_MOBILITY];
    float dx = s->targetX - s->x, dy = s->targetY - s->y, distance = sqrtf(dx * dx + dy * dy);
    if (distance > speed) {
        dx *= speed / distance;
        dy *= speed / distance;
    }
    s->x = fminf(516, fmaxf(24, s->x + dx));
    s->y = fminf(860, fmaxf(120, s->y + dy));
}

static void countDown(int *value) {
    if (*value > 0) (*value)--;
}

static void tick(Session *s) {
    s->ticks++;
    s->stageTicks++;
    movePlayer(s);
    countDown(&s->hurt);
    countDown(&s->dome);
    countDown(&s->rocketWait);
    countDown(&s->sonicWait);
    countDown(&s->laserWait);
    countDown(&s->empWait);
    countDown(&s->freeze);
    countDown(&s->modeTicks);
    if (s->modeTicks == 0) s->mode = 0;
    if (s->shields < s->shieldMax && ++s->shieldTimer >= 600) {
        s->shields++;
        s->shieldTimer = 0;
    }
    if (s->reload == 0) {
        firePlayer(s);
        s->reload = reloadPeriod(s);
    } else {
        s->reload--;
    }
    if (rocketLevel(s) > 0 && --s->launcher <= 0) {
        fireRockets(s, 1 + rocketLevel(s) / 3);
        s->launcher = atLeast(60, 240 - 25 * rocketLevel(s));
    }
    s->locked = s->mode == 2 ? nearest(s, s->x, s->y - 200, 220) : -1;
    s->lock = s->locked >= 0;
    for (int i = 0; i < s->enemyCount; i++) {
        Enemy *e = &s->enemies[i];
        if (s->freeze > 0) continue;
        e->age++;
        moveEnemy(s, e);
        enemyFire(s, e);
    }
    if (s->beam > 0) {
        s->beam--;
        float width = 20 + 4.0f * s->levels[LASER_LEVEL];
        for (int i = 0; i < s->enemyCount; i++)
            if (fabsf(s->enemies[i].x - s->x) < width && s->enemies[i].y < s->y)
                hurtEnemy(s, i, 3 + s->levels[LASER_LEVEL] + s->gear[L_DAMAGE] / 2);
    }
    moveShots(s);
    sweep(s);
    if (s->phase != FLYING) {
        clearHostileShots(s, s->x, s->y, 2000);
        return;
    }
    movePickups(s);
    ageEffects(s);
    int waves = s->practice ? 1 : waveCount(s->stage) + (bossStage(s->stage) ? 1 : 0);
    if (s->enemyCount > 0) return;
    if (s->wave < waves) {
        if (--s->waveDelay <= 0) {
            spawnWave(s);
            s->waveDelay = 60;
        }
        return;
    }
    s->bossMax = 0;
    if (--s->clearDelay > 0) return;
    s->cleared = s->stage > s->cleared ? s->stage : s->cleared;
    s->score += 50 + 10 * level(s->stage);
    s->phase = s->practice || bossStage(s->stage) ? CLEARED : UPGRADING;
}

static void activate(Session *s, int ability) {
    switch (ability) {
        case ROCKETS:
            if (s->rocketWait > 0) return;
            fireRockets(s, 2 + rocketLevel(s));
            s->rocketWait = rocketFull(s);
            break;
        case SONIC: {
            if (s->sonicWait > 0) return;
            float radius = 150 + 15.0f * s->gear[L_SONIC];
            clearHostileShots(s, s->x, s->y, radius);
            for (int i = 0; i < s->enemyCount; i++) {
                float dx = s->enemies[i].x - s->x, dy = s->enemies[i].y - s->y;
                if (dx * dx + dy * dy < radius * radius) hurtEnemy(s, i, 30 + 10 * s->gear[L_SONIC]);
            }
            effect(s, SONIC_RING, s->x, s->y, 0);
            s->sonicWait = sonicFull(s);
            break;
        }
        case LASER:
            if (s->laserWait > 0) return;
            s->beam = 90 + 30 * s->levels[LASER_LEVEL];
            s->laserWait = laserFull(s);
            break;
        case EMP:
            if (s->empWait > 0) return;
            s->freeze = 150 + 60 * s->levels[EMP_LEVEL];
            for (int i = 0; i < s->enemyCount; i++) s->enemies[i].aim = 0;
            effect(s, EMP_STRIKE, s->x, s->y, 0);
            s->empWait = empFull(s);
            break;
        case NUKE:
            if (s->charge < nukeTarget(s)) return;
            s->charge = 0;
            clearHostileShots(s, s->x, s->y, 2000);
            for (int i = 0; i < s->enemyCount; i++) hurtEnemy(s, i, 250 + 120 * s->levels[NUKE_LEVEL]);
            s->charge = 0;
            effect(s, CASCADE, s->x, s->y, 0);
            break;
        case CYCLE_WEAPON:
            if (s->mode == 2) {
                s->mode = 0;
                s->modeTicks = 0;
            } else {
                s->mode = 2;
                s->modeTicks = 900;
            }
            break;
    }
    sweep(s);
}

/* An upgrade or a skip closes the cleared sector and flies on into the next one. */
static void nextStage(Session *s) {
    beginStage(s, s->stage + 1);
}

static void wide(jint *words, int at, long long value) {
    words[at] = (jint) (uint32_t) ((uint64_t) value & 0xFFFFFFFFULL);
    words[at + 1] = (jint) (uint32_t) ((uint64_t) value >> 32);
}

static jint bits(float value) {
    jint word;
    memcpy(&word, &value, sizeof(word));
    return word;
}

static jint *record(jint *words, int index, int type, int kind, float x, float y) {
    jint *r = words + HEADER + index * RECORD;
    memset(r, 0, RECORD * sizeof(jint));
    r[0] = type;
    r[1] = kind;
    r[2] = bits(x);
    r[3] = bits(y);
    return r;
}

static int snapshot(const Session *s, jint *w) {
    memset(w, 0, HEADER * sizeof(jint));
    w[0] = s->phase;
    w[1] = bits(s->x);
    w[2] = bits(s->y);
    w[3] = s->hull;
    w[4] = s->hullMax;
    w[5] = s->shields;
    w[6] = s->shieldMax;
    w[7] = s->revives;
    w[8] = s->volley;
    w[9] = s->hurt;
    w[10] = s->dome;
    w[11] = s->rocketWait;
    w[12] = s->sonicWait;
    w[13] = s->laserWait;
    w[14] = s->beam;
    w[15] = s->lock;
    w[16] = s->charge;
    w[17] = s->empWait;
    w[18] = s->freeze;
    w[19] = LEVEL_CAP;
    wide(w, 20, s->stage);
    wide(w, 22, s->cleared);
    wide(w, 24, s->score);
    wide(w, 26, s->ticks);
    wide(w, 28, s->alloy);
    wide(w, 30, s->crystals);
    wide(w, 32, s->defeated);
    wide(w, 34, s->collected);
    for (int i = 0; i < UPGRADES; i++) w[38 + i] = s->levels[i];
    w[45] = s->stageTicks;
    w[46] = s->reload;
    w[47] = s->launcher > 0 ? s->launcher : 0;
    w[48] = s->mode;
    w[49] = s->mode;
    w[50] = s->modeTicks;
    w[53] = sonicFull(s);
    w[54] = rocketFull(s);
    w[55] = laserFull(s);
    w[56] = empFull(s);
    w[57] = nukeTarget(s);
    w[58] = s->gear[L_MOBILITY];
    w[59] = s->bossMax;
    w[60] = s->bossVolley;
    w[61] = s->bossInterval;
    int count = 0;
    for (int i = 0; i < s->enemyCount; i++) {
        const Enemy *e = &s->enemies[i];
        jint *r = record(w, count++, ENEMY, e->kind, e->x, e->y);
        r[4] = e->hp;
        r[5] = e->aim;
        r[6] = bits(e->aimX);
        r[7] = bits(e->aimY);
        wide(r, 8, e->age);
        r[10] = e->phase;
        r[11] = e->lock;
    }
    for (int i = 0; i < s->shotCount; i++) {
        const Shot *shot = &s->shots[i];
        jint *r = record(w, count++, SHOT, shot->type, shot->x, shot->y);
        r[5] = shot->hostile;
        r[6] = bits(shot->vx);
        r[7] = bits(shot->vy);
        r[10] = shot->magnetic;
    }
    for (int i = 0; i < s->pickupCount; i++)
        record(w, count++, PICKUP, s->pickups[i].item, s->pickups[i].x, s->pickups[i].y);
    for (int i = 0; i < s->effectCount; i++) {
        const Spark *e = &s->effects[i];
        jint *r = record(w, count++, EFFECT, e->kind, e->x, e->y);
        r[4] = e->item;
        r[5] = e->age;
        wide(r, 8, e->sequence);
    }
    return count;
}

#define SESSION(handle) ((Session *) (intptr_t) (handle))
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_ru_zennoto_skybreak_patrol_CombatSession_##name

NATIVE(jlong, create)(JNIEnv *env, jclass type) {
    Session *s = calloc(1, sizeof(Session));
    return (jlong) (intptr_t) s;
}

NATIVE(void, destroy)(JNIEnv *env, jclass type, jlong handle) {
    free(SESSION(handle));
}

NATIVE(void, start)(JNIEnv *env, jclass type, jlong handle, jlong stage, jint armor, jint barrels,
                    jint damage, jint fire, jint rockets, jint sonic, jint force, jint mobility,
                    jint guard, jint laser, jint emp, jint nuke) {
    int gear[GEAR] = {armor, barrels, damage, fire, rockets, sonic, force, mobility, guard, laser, emp, nuke};
    launch(SESSION(handle), gear, stage < 1 ? 1 : stage, false);
}

/* Practice flies the boss of a boss sector alone, with one life and a standard loadout. */
NATIVE(void, practice)(JNIEnv *env, jclass type, jlong handle, jlong stage) {
    static const int standard[GEAR] = {16, 2, 3, 3, 2, 2, 2, 3, 2, 1, 1, 1};
    if (stage < 1 || !bossStage(stage)) return;
    launch(SESSION(handle), standard, stage, true);
}

NATIVE(void, target)(JNIEnv *env, jclass type, jlong handle, jfloat x, jfloat y) {
    SESSION(handle)->targetX = x;
    SESSION(handle)->targetY = y;
}

NATIVE(void, step)(JNIEnv *env, jclass type, jlong handle) {
    if (SESSION(handle)->phase == FLYING) tick(SESSION(handle));
}

NATIVE(jint, snapshot)(JNIEnv *env, jclass type, jlong handle, jobject buffer, jboolean practice) {
    jint *words = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    long need = (HEADER + (MAX_ENEMIES + MAX_SHOTS + MAX_PICKUPS + MAX_EFFECTS) * RECORD) * sizeof(jint);
    if (words == NULL || capacity < need) return -1;
    return snapshot(SESSION(handle), words);
}

NATIVE(void, activate)(JNIEnv *env, jclass type, jlong handle, jint ability) {
    if (SESSION(handle)->phase == FLYING) activate(SESSION(handle), ability);
}

NATIVE(jboolean, choose)(JNIEnv *env, jclass type, jlong handle, jint upgrade) {
    Session *s = SESSION(handle);
    if (s->phase != UPGRADING || upgrade < 0 || upgrade >= UPGRADES || s->levels[upgrade] >= LEVEL_CAP)
        return JNI_FALSE;
    s->levels[upgrade]++;
    if (upgrade == WEAPONS) s->volley++;
    if (upgrade == ARMOR) {
        s->hullMax += 3;
        s->hull = s->hull + 3 < s->hullMax ? s->hull + 3 : s->hullMax;
    }
    nextStage(s);
    return JNI_TRUE;
}

NATIVE(jboolean, skip)(JNIEnv *env, jclass type, jlong handle) {
    if (SESSION(handle)->phase != UPGRADING) return JNI_FALSE;
    nextStage(SESSION(handle));
    return JNI_TRUE;
}

NATIVE(jboolean, revive)(JNIEnv *env, jclass type, jlong handle) {
    Session *s = SESSION(handle);
    if (s->phase != REVIVING || s->revives == 0) return JNI_FALSE;
    s->revives--;
    s->hull = s->hullMax;
    s->shields = s->shieldMax;
    s->dome = 120;
    effect(s, DOME_UP, s->x, s->y, 0);
    s->phase = FLYING;
    return JNI_TRUE;
}

NATIVE(jint, rating)(JNIEnv *env, jclass type, jint armor, jint barrels, jint damage, jint fire,
                     jint rockets, jint sonic, jint force, jint mobility, jint guard, jint laser,
                     jint emp, jint nuke) {
    int gear[GEAR] = {armor, barrels, damage, fire, rockets, sonic, force, mobility, guard, laser, emp, nuke};
    return rating(gear);
}

/* Called with a sector number: the power a sector asks for, on the scale of rating. */
NATIVE(jint, recommendedPower)(JNIEnv *env, jclass type, jlong sector) {
    long long stage = sector < 1 ? 1 : sector > 50000000 ? 50000000 : sector;
    return (jint) (90 + 22 * (stage - 1) + (bossStage(stage) ? 40 : 0));
}

/* Called with a sector number: the armour of its first wave, all its enemies together. */
NATIVE(jint, openingArmor)(JNIEnv *env, jclass type, jlong sector) {
    long long stage = sector < 1 ? 1 : sector;
    return enemyHp(waveKind(stage, 0), stage) * waveSize(stage, 0);
}

NATIVE(void, chargeCascadeForCheck)(JNIEnv *env, jclass type, jlong handle) {
    Session *s = SESSION(handle);
    if (s->charge < nukeTarget(s)) s->charge = nukeTarget(s);
}
