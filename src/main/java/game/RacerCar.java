/*
 * Simulates and draws one race car, either the player's car (when mode equals Session.playerIndex)
 * or a computer-driven one. Each tick, update(key) sets the speed cap, counts down status timers,
 * and then reads keys or runs the steering AI. It then resolves contact with other cars, track
 * actors and dropped effects, moves the car with Vehicle.step, and spends fuel. Items sit in
 * slots: useItem takes the front one, applyItem applies it to this car or calls queueItem on rival
 * cars, and their triggerItem runs once the incoming-item sprite finishes. setBodySprite must run
 * before update or paint, because both use the sprites it creates; steerOffset, steerCount and
 * tmpAccumulator are static and shared by all instances.
 */
package game;

import app.game.Camera;
import app.game.Complex;
import app.game.AnimatedSprite;
import app.game.FixedVector3;
import app.game.SceneNode;
import app.game.TrackRenderer;
import app.game.Vehicle;
import app.anim.Sprite;
import app.image.Callback;
import app.image.DataReader;
import app.image.GeometryUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RacerCar extends Vehicle implements Callback, GameConfig {

	/**
	 * Created by setBodySprite and released by reset; paint uses frame 22 of the body sprites as
	 * the knocked pose.
	 */
	public Sprite frontSprite = null;
	public Sprite rearSprite = null;
	public Sprite smokeSprite = null;
	private Sprite damageSprite = null;
	public Sprite sparkSprite = null;

    // 道具
	private Sprite itemSprite = null;
    /**
     * Animation of an item aimed at this car; when it finishes, update calls triggerItem with
     * queuedItem.
     */
    private Sprite shieldSprite = null;
    /**
     * Byte item numbers; update turns the first one into an AnimatedSprite at the car's position
     * every third frame.
     */
    private Vector pendingItems = new Vector();

    /**
     * Car index: equal to Session.playerIndex for the player's car, and also used to look up the
     * name label in GameScreen.joinCarNames.
     */
    private int mode = 0;
    public int rank = 0; // 车辆排名  0:用最顶车

    /**
     * Set at random in the constructor; a higher value raises the threshold the AI must beat
     * before it chases nearby actors.
     */
    private int skill = 100; // 聪明的程度

    private int slotCount = 2;
    /**
     * A slot is empty when its item number is -1. The player's car can use slot 0 only when its
     * flag is 0, while computer cars ignore the flag.
     */
    public short[][] slots; // slots[i][0]: 道具编号  slots[i][1]: 0 或 189

// 是否在涂油状态
    public int oilTicks = 0;

    // 是否在被拉状态
    public int reverseTicks = 0;

    /**
     * While above zero, each update decrements it instead of reading keys or letting the AI boost
     * and use items.
     */
    private int cooldownTicks = 0;

    /**
     * Sum of rank gaps from item 0 hits; triggerItem uses it to lengthen the spin.
     */
    private       int penalty      = 0;
    /**
     * While above zero, speed is capped at 30 percent of the normal limit.
     */
    private       int spinTicks    = 0; // 被扔香蕉皮
    /**
     * While above zero, speed is capped at 50 percent of the normal limit.
     */
    private       int slowTicks    = 0; // 被香蕉减速
    /**
     * Shield timer: while it is above zero, triggerItem absorbs incoming items, and flashCount
     * counts how many more hits the shield can take.
     */
    private       int flashTicks   = 0;
    private       int flashCount   = 0;
    /**
     * Set by item 7. While above zero, slowDown and player input are skipped, the car knocks cars
     * it touches, and it ignores queued items.
     */
    public        int lockTicks    = 0; // 冲刺
    private       int flashValue   = 0;
    /**
     * Sub-frame of damageSprite kept across frame changes, so the lock animation does not restart
     * when the lean changes.
     */
    private       int savedSubFrame = 0;
    /**
     * Frame of the spin sprite shown while spinTicks runs, picked at random from 1 to 4 by paint.
     */
    private       int animPhase    = 0;
    /**
     * Actors near a computer car, refreshed at the end of each update and read by the next update
     * when picking a target.
     */
    private       Vector nearbyActors = new Vector();

    /**
     * Ranges from 0 to 84000 after each clamp; 21000 is the cost of starting a boost.
     */
    public int fuel = 0;

	/**
	 * Angle of the velocity vector from GeometryUtil.atan2, refreshed each update.
	 */
	private       long headingAngle;
    /**
     * Signed angle between the heading and the direction from the camera eye to the car; paint
     * uses it to pick the lean frame.
     */
    private       long viewAngle;

	/**
	 * Counters for one-shot overlay animations: 0 is idle, and a non-zero value is the current
	 * step, advanced by tickAnimations.
	 */
	private       int smokeAnimTicks   = 0;
	private       int oilAnimTicks     = 0;
	private       int boostAnimTicks   = 0;
	/**
	 * Ten counters, so up to ten pickup bursts can play at once.
	 */
	private       int[] hitAnim        = new int[10];
	private       int[] itemAnim       = new int[10];
	private       int steerAnim        = 0;

    /**
     * Stat percentages from GameScreen.carGauge for this car type, set in setBodySprite.
     */
    private int topSpeedRate;
    private int accelRate;

    private int handlingRate;
    private int dragRate;
    public  boolean active = true; // 活跃
	private byte[] unusedBuffer = null;
    /**
     * Player lean, from -2 to 2. Holding a steering key moves it one step every two ticks, and
     * releasing the key drifts it back to zero at the same rate.
     */
    public static int steerOffset = 0;
    public static int steerCount  = 0;

    private byte pendingItem = -1;
    private byte queuedItem = -1;
    private boolean queuedFlag = false;

	/**
	 * Scratch vector shared by all cars, so it holds a value only within one collision check.
	 */
	private static Complex tmpAccumulator = new Complex();
    private Vector effects = new Vector();
    private static double    accelFactor = 0.6;
    /**
     * Collision radius per car type: 32000 times 0.6 gives 19200 for each of the six types.
     */
    private static long[] rangeTable  = {
        ( long ) ( 32000D * accelFactor ), ( long ) ( 32000D * accelFactor ), ( long ) ( 32000D * accelFactor ), ( long ) ( 32000D * accelFactor ), ( long ) ( 32000D * accelFactor ), ( long ) ( 32000D * accelFactor )
    };

    private int hitCount = 0;

	private int jumpTicks  = -1;
	private int knockTicks = -1;
    /**
     * Vertical pixel shift per car type for the item 2 sprite.
     */
    private static int[] barrelOffsets = { -2, 3, 0, 0, -9, 0 };
	/**
	 * Height in pixels above the car, per type, at which paint draws the name label before
	 * scaling.
	 */
	private static int[] labelOffsets  = { 47, 41, 41, 52, 36, 41 };
    private int        carType = 0;
    private String     carName = null;
    private int        fuelLevel = 0;

	/**
	 * Set to 20 when a knock ends. While above zero, the car blinks and skips triggerItem and some
	 * hazard hits.
	 */
	private int         pauseTicks = 0;
	/**
	 * Screen position from the last paint; useItem compares it between cars to aim item 2.
	 */
	private int         screenX;
	private int         screenY;

	/**
	 * Starts with the base handling of 67000 top speed and 1200 acceleration, which resetSpeed
	 * restores.
	 */
	public RacerCar(final FixedVector3 fixedvector3, final int mode) {
		super(fixedvector3);
        this.mode         = mode;
        skill        = DataReader.randomInt(100);
        topSpeed = 67000L;
        acceleration = 1200L;
        moveSpeed = 0L;
	}

    /**
     * Always creates two empty slots, whatever the argument.
     */
    public final void initSlots(final int slots) {
		this.slotCount = 2; // 参数没用
        this.slots    = new short[this.slotCount][2];
        for (int i = this.slots.length - 1; i >= 0; --i) {
            this.slots[i][0] = -1;
            this.slots[i][1] = -1;
        }
	}

    /**
     * Only values from 1 to 99 are kept; the AI aims at that percentage of the way from the left
     * probe to the right probe of its sector.
     */
    public final void setLookAhead(final int lookAhead) {
		if (lookAhead > 0 && lookAhead < 100) {
            this.lookAhead = lookAhead;
		}
	}

	/**
	 * Fills the first empty slot. When every slot is full, or n is negative, the item is dropped.
	 * The flag becomes 189 when b is true and 0 otherwise.
	 */
	public final void addItem(final short n, final boolean b) {
		if (n < 0) {
			return;
		}
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == -1) {
                this.slots[i][0] = n;
				if (b) {
                    this.slots[i][1] = 189;
					return;
				}
                this.slots[i][1] = 0;
				return;
			}
		}
	}

    private int itemCount() {
		int n = 0;
        for (int i = this.slots.length - 1; i >= 0; --i) {
            if (this.slots[i][0] != -1) {
				++n;
			}
		}
		return n;
	}

    /**
     * With b true, the front item moves to the end of the occupied slots. With b false, the last
     * occupied item moves to the front. For example, two slots [A, B] become [B, A] either way,
     * while [A, -1] stays as it is.
     */
    public final void rotateSlots(final boolean b) {
        if (this.slots[0][0] != -1) {
			if (b) {
                final short n = this.slots[0][0];
                final short n2 = this.slots[0][1];
                for (int i = 0; i <= this.slots.length - 1; ++i) {
					if (i + 1 <= this.slots.length - 1) {
                        this.slots[i][0] = this.slots[i + 1][0];
                        this.slots[i][1] = this.slots[i + 1][1];
                        if (this.slots[i][0] == -1) {
                            this.slots[i][0] = n;
                            this.slots[i][1] = n2;
							return;
						}
					}
					else {
                        this.slots[i][0] = n;
                        this.slots[i][1] = n2;
					}
				}
				return;
			}
			// Finds the last occupied slot, stopping at the first empty one.
			int i = 0;
            for (int j = 0; j <= this.slots.length - 1 && this.slots[j][0] != -1; ++j) {
				i = j;
			}
            final short n3 = this.slots[i][0];
            final short n4 = this.slots[i][1];
			int k = i;
			while (k >= 0) {
				if (k > 0) {
                    this.slots[k][0] = this.slots[k - 1][0];
                    this.slots[k][1] = this.slots[k - 1][1];
				}
				else {
                    this.slots[k][0] = n3;
                    this.slots[k][1] = n4;
				}
				--k;
			}
		}
	}

	/**
	 * The car type picks the matching smoke, spark and rear sprites and the carGauge row. A type
	 * outside 0 to 5 leaves those three sprites as they were.
	 */
	public final void setBodySprite(final Sprite frontSprite) {
		this.frontSprite = frontSprite;
		carType = Session.carTypeOf(frontSprite);
        carName = GameScreen.joinCarNames[this.mode];
        System.out.println(new StringBuffer().append("cartype=").append(carType).toString());
		if (carType == 0) {
            this.smokeSprite = new Sprite(Session.sceneFile, (short)48);
            this.sparkSprite = new Sprite(Session.sceneFile, (short)47);
            this.rearSprite = new Sprite(Session.sceneFile, (short)32);
		}
		else if (carType == 4) {
            this.smokeSprite = new Sprite(Session.sceneFile, (short)49);
            this.sparkSprite = new Sprite(Session.sceneFile, (short)42);
            this.rearSprite = new Sprite(Session.sceneFile, (short)33);
		}
		else if (carType == 5) {
            this.smokeSprite = new Sprite(Session.sceneFile, (short)50);
            this.sparkSprite = new Sprite(Session.sceneFile, (short)43);
            this.rearSprite = new Sprite(Session.sceneFile, (short)34);
		}
		else if (carType == 2) {
            this.smokeSprite = new Sprite(Session.sceneFile, (short)51);
            this.sparkSprite = new Sprite(Session.sceneFile, (short)44);
            this.rearSprite = new Sprite(Session.sceneFile, (short)55);
		}
		else if (carType == 3) {
            this.smokeSprite = new Sprite(Session.sceneFile, (short)56);
            this.sparkSprite = new Sprite(Session.sceneFile, (short)45);
            this.rearSprite = new Sprite(Session.sceneFile, (short)53);
		}
		else if (carType == 1) {
            this.smokeSprite = new Sprite(Session.sceneFile, (short)57);
            this.sparkSprite = new Sprite(Session.sceneFile, (short)46);
            this.rearSprite = new Sprite(Session.sceneFile, (short)52);
		}
        this.damageSprite = new Sprite(Session.sceneFile, (short) 16);
        topSpeedRate = GameScreen.carGauge[this.carType][0];
        accelRate = GameScreen.carGauge[this.carType][1];
        handlingRate = GameScreen.carGauge[this.carType][2];
        dragRate = GameScreen.carGauge[this.carType][3];
	}

	/**
	 * Bonus of up to 80 percent from topSpeedRate: with topSpeed 67000 and a rate of 50,
	 * 67000*80*50/10000 = 26800, giving 93800.
	 */
	private long maxSpeed() {
        final long n = topSpeed + (topSpeed * 80L * this.topSpeedRate) / 10000L;
        final RacerCar target = (RacerCar) TrackRenderer.target;
        int n3;
        // 电脑车按与目标车的名次差调整最高速度
		if (this.mode != Session.playerIndex && ((n3 = (this.rank - target.rank) * 10) < 0 || (n3 > 0 && (target.lapCount > this.lapCount || target.trackIndex - this.trackIndex > 30)))) {
			return n * (n3 + 100) / 100L;
		}
		return n;
	}

	/**
	 * Turn per steering call: a base angle, plus up to 80 percent from handlingRate, plus a term
	 * that grows with moveSpeed relative to topSpeed.
	 */
	private long steerRate() {
        return GameConfig.steerAngle + (GameConfig.steerAngle * 80L * this.handlingRate) / 10000L + GameConfig.speedSteerAngle * moveSpeed / this.topSpeed;
	}

	/**
	 * Twice bumpAngle, scaled by the share of 100 not taken by dragRate; for example, a dragRate
	 * of 50 gives exactly bumpAngle.
	 */
	private long bumpForce() {
        return GameConfig.bumpAngle * 200L * (100 - this.dragRate) / 10000L;
	}

	/**
	 * Adds half the speed cap, clamps to the cap, and sets fuel to half of its 84000 maximum.
	 */
	public final void startBoost() {
		moveSpeed += maxSpeed() / 2L;
		moveSpeed = DataReader.clamp(moveSpeed, 0L, maxSpeed());
        fuel = 42000;
	}

    public final void update(int key) {
        // accelRate adds up to 150 percent to acceleration: 1200 at a rate of 40 becomes 1200 +
        // 720 = 1920. When braking, acceleration is negative, so speed falls, stopping at zero
        // further down.
        moveSpeed += this.acceleration + ((this.acceleration * 150L) * this.accelRate) / 10000L;
        // The curvature term is a 16.16 fixed-point product added to maxSpeed. Only the first
        // active status in this chain changes the limit.
        long limit = ((50000L * curvature) >> 16) + maxSpeed();
        if (spinTicks > 0) {
			limit = limit * 30L / 100L;
        }
        else if (slowTicks > 0) {
			limit = limit * 50L / 100L;
        }
        else if (oilTicks > 0) {
			limit = 130000L;
        }
        else if (reverseTicks > 0) {
			limit = 130000L;
        }
        else if (lockTicks > 0) {
			limit = 130000L;
        }
        else if (jumpTicks > 0) {
			limit = 130000L;
		}
		if (moveSpeed > limit) {
			moveSpeed = limit;
		}
		else if (moveSpeed < 0L) {
			moveSpeed = 0L;
		}
        if (oilTicks > 0) {
			--oilTicks;
		}
        if (reverseTicks > 0) {
			--reverseTicks;
		}
		if (lockTicks > 0) {
			--lockTicks;
			// When the lock ends, the damage animation is reset so that the next lock starts from
			// its first sub-frame.
			if (lockTicks == 0) {
				damageSprite.setSubFrame(0);
			}
		}
        // Cars on the ground inside this level's slow zone lose 10 percent of their speed each
        // tick, but not below 50000.
        if (GameConfig.altSegmentBounds[Session.levelIndex].length != 0) {
            if (!isAirborne() && DataReader.withinRange(this.trackIndex, GameConfig.altSegmentBounds[Session.levelIndex][0], GameConfig.altSegmentBounds[Session.levelIndex][1])) {
				slowDown(10, 50000L);
                System.out.println(new StringBuffer().append("减速慢行:").append(moveSpeed).toString());
			}
		}
        pruneEffects();
        tickAnimations();

		this.headingAngle = GeometryUtil.atan2(velocity.imag, velocity.real);
        // Inactive cars keep their last viewAngle, because paint returns before using it for them.
        if (this.active) {
			final FixedVector3 eyeOffset = position.subtract(TrackRenderer.rasterizer.eye);
            final long forwardAngle = GeometryUtil.atan2(-eyeOffset.coordZ, eyeOffset.coordX);
			this.viewAngle = GeometryUtil.signedAngleDistance(this.headingAngle, forwardAngle);
		}
        if (mode == Session.playerIndex && lockTicks <= 0) {
            if (this.cooldownTicks > 0) {
				--this.cooldownTicks;
			}
			else {
                // Left keys (3, 14) and right keys (1, 16) move steerCount, and every two ticks
                // that shifts steerOffset by one step. With no steering key, the offset drifts
                // back toward zero.
                if (key == 3 || key == 14) {
                    --steerCount;
                    if (steerCount <= -2) {
                        steerCount = 0;
                        --steerOffset;
                        if (steerOffset < -2) {
							steerOffset = -2;
						}
                    }
                }
                else if (key == 1 || key == 16) {
                    ++steerCount;
                    if (steerCount >= 2) {
                        steerCount = 0;
                        ++steerOffset;
                        if (steerOffset > 2) {
							steerOffset = 2;
						}
					}
                }
                else if (steerOffset < 0) {
                    ++steerCount;
                    if (steerCount >= 2) {
                        steerCount = 0;
                        ++steerOffset;
                        if (steerOffset > 2) {
							steerOffset = 2;
						}
					}
                }
                else if (steerOffset > 0) {
                    --steerCount;
                    if (steerCount <= -2) {
                        steerCount = 0;
                        --steerOffset;
                        if (steerOffset < -2) {
							steerOffset = -2;
						}
					}
				}
                switch (key) {
					case 0:
					case 12: {
						// The keys are reset after a boost so that holding the key does not fire
						// it again.
						boost();
						GameCanvas.resetKeys();
						break;
					}
                    case 1:
                    case 16: {
						steerRight();
						break;
					}
                    case 2:
                    // Braking: the car keeps its base top speed, and the negative acceleration
                    // slows it in the next update.
                    case 18: {
                        topSpeed = 67000L;
                        acceleration = -800L;
						break;
					}
                    case 3:
                    case 14: {
						steerLeft();
						break;
					}
					case 4:
					case 15: {
						if (useItem()) {
							Session.hasToken = true;
							GameCanvas.resetKeys();
						}
						break;
					}
                    // Key 10 puts the first entry of itemWeights[0] into the slots.
                    case 10: {
						addItem(GameConfig.itemWeights[0][3], true);
						GameCanvas.resetKeys();
						break;
					}
                    case 11: {
						startKnock();
						break;
					}
					case 17: {
						startJump();
						break;
					}
					// Any other key clears hitCount, which steerRight increments.
					default: {
						hitCount = 0;
						break;
					}
				}
			}
            // This runs even during cooldown, so releasing the brake key always restores normal
            // acceleration.
            if (this.acceleration == -800L && key != 2 && key != 18) {
                resetSpeed();
            }
			// Collisions and the jump and knock timers run before Vehicle.step, so their speed and
			// heading changes apply to this move.
			resolveCollisions();
			updateJump();
			tickKnock();
			final int n = super.step(TrackRenderer.sceneMap);
            // A non-zero step result starts the steering overlay with that result's sign, unless
            // the car is airborne or locked.
            if (n != 0 && !isAirborne() && lockTicks <= 0) {
                this.steerAnim = (n < 0) ? -1 : 1;
            }
            if (onTrack) {
                Session.fadeIndex = -1;
                // Each emptyRoutes entry is [start, end, fade index]. The first range that
                // contains trackIndex sets Session.fadeIndex; if none does, it stays -1.
                for (int n2 = 0; n2 < GameConfig.emptyRoutes[Session.levelIndex].length; ++n2) {
                    if (DataReader.withinRange(this.trackIndex, GameConfig.emptyRoutes[Session.levelIndex][n2][0], GameConfig.emptyRoutes[Session.levelIndex][n2][1])) {
                        Session.fadeIndex = GameConfig.emptyRoutes[Session.levelIndex][n2][2];
						break;
					}
				}
			}
		}
		else {
            if (this.cooldownTicks > 0) {
				--this.cooldownTicks;
			}
			else {
                // While not boosting, a computer car boosts once fuel passes half of its maximum
                // and otherwise restores base speed. It uses an item whenever it holds one.
                if (acceleration != 1500L) {
                    if (fuel > 42000) {
						boost();
					}
					else {
						resetSpeed();
					}
				}
                if (this.itemCount() > 0) {
					useItem();
				}
			}
            if (this.lapCount > 0 || this.trackIndex > 20) {
				SceneNode forwardTarget = null;
				long minDist = Long.MAX_VALUE;
                final int roll = (int) (Session.inputCount % 200L);
                // 聪明的程度越高, 越少去追附近的物体
                final int threshold = 200 * (50 * this.skill / 100 + 100 - 50) / 100;
                if (threshold < roll) {
                    for (int i = 0; i < nearbyActors.size(); ++i) {
                        final SceneNode sceneNode = (SceneNode)this.nearbyActors.elementAt(i);
                        final long distSq;
                        if (sceneNode.group > 0 && sceneNode.active && (distSq = FixedVector3.distanceSquared(sceneNode.position, position)) < minDist) {
                            minDist = distSq;
                            forwardTarget = sceneNode;
                        }
                    }
                }
				int n3 = 0;
                if (forwardTarget != null) {
					final FixedVector3 fixedVector3 = forwardTarget.position.subtract(position);
                    final long forwardAngle = GeometryUtil.atan2(-fixedVector3.coordZ, fixedVector3.coordX);
                    final long angle;
					// The target must be within half a GeometryUtil.period of the heading. Actors
					// in groups other than 1 and 2 are chased only inside the distance limit.
					if (Math.abs(angle = GeometryUtil.signedAngleDistance(this.headingAngle, forwardAngle)) < GeometryUtil.period / 2L) {
                        if (forwardTarget.group != 1 && forwardTarget.group != 2) {
                            if (minDist < 7200000000L) {
                                if (angle > 0L) {
                                    steerRight();
                                }
                                else {
                                    steerLeft();
                                }
                                n3 = 1;
                            }
                            else {
                                n3 = 0;
                            }
						}
						else {
							// For groups 1 and 2, the car turns only when it is off by more than
							// one steering step, which keeps it from swinging past the target.
							if (Math.abs(angle) > steerRate()) {
                                if (angle > 0L) {
									steerRight();
								}
								else {
									steerLeft();
								}
							}
							n3 = 1;
						}
					}
				}
				// With no target, the car follows the track. It aims at the lookAhead percentage
				// between the left and right probes, read after drawSector for its track index.
				if (n3 == 0) {
                    Vehicle.drawSector(TrackRenderer.sceneMap, this.trackIndex);
                    Vehicle.wallA.copyFrom(Vehicle.rightProbe.subtract(Vehicle.leftProbe));
                    Vehicle.wallB.set(Vehicle.leftProbe.coordX + Vehicle.wallA.coordX * this.lookAhead / 100L, Vehicle.leftProbe.coordY + Vehicle.wallA.coordY * this.lookAhead / 100L, Vehicle.leftProbe.coordZ + Vehicle.wallA.coordZ * this.lookAhead / 100L);
					final FixedVector3 fixedVector3 = Vehicle.wallB.subtract(position);
                    final long forwardAngle = GeometryUtil.atan2(-fixedVector3.coordZ, fixedVector3.coordX);
                    if (Math.abs(GeometryUtil.signedAngleDistance(this.headingAngle, forwardAngle)) > steerRate()) {
                        if (GeometryUtil.signedAngleDistance(this.headingAngle, forwardAngle) > 0L) {
							steerRight();
						}
						else {
							steerLeft();
						}
					}
				}
			}
			resolveCollisions();
			updateJump();
			tickKnock();
			final int n = super.step(TrackRenderer.sceneMap);
			if (n != 0) {
                this.steerAnim = (n < 0) ? -1 : 1;
			}
		}
		frontSprite.advance(true);
		rearSprite.advance(true);
		smokeSprite.advance(true);
		sparkSprite.advance(true);
        // Fuel refills by 50 each tick and is clamped before fuelLevel is derived. For example,
        // 42000*84/84000/21 gives level 2, on a scale from 0 to 4.
        fuel += 50;
        fuel = DataReader.clamp(fuel, 0, 84000);
        this.fuelLevel = fuel * 84 / 84000 / 21;
        // A boost burns 500 per tick, paused while any status timer runs. When the clamped fuel
        // was 0, it becomes exactly -500 here and the boost ends.
        if (acceleration == 1500L && oilTicks <= 0 && reverseTicks <= 0 && lockTicks <= 0 && spinTicks <= 0 && slowTicks <= 0) {
			fuel -= 500;
            if (this.fuelLevel < this.fuelLevel - 1 || fuel == -500) {
                resetSpeed();
			}
		}
        if (flashTicks > 0) {
			--flashTicks;
		}
        if (spinTicks > 0) {
			--spinTicks;
		}
        if (slowTicks > 0) {
			--slowTicks;
		}
        if (itemSprite != null && itemSprite.advance(true)) {
			itemSprite.release();
			itemSprite = null;
            // Item 2 was applied when it was used, so finishing its animation must not apply it
            // again.
            if (pendingItem != 2) {
                applyItem(pendingItem);
			}
		}
        if (shieldSprite != null && shieldSprite.advance(true)) {
			shieldSprite.release();
			shieldSprite = null;
			triggerItem(queuedItem);
		}
        if (pendingItems.size() > 0) {
            if (Session.frameCount % 3L == 0L) {
                final byte byteValue = (Byte) pendingItems.elementAt(0);
                final AnimatedSprite animatedSprite = new AnimatedSprite((byte)5, new FixedVector3(this.position));
                animatedSprite.layer = byteValue;
                animatedSprite.animation = Session.tileSprites[byteValue];
                Session.cars.addElement(animatedSprite);
                this.effects.addElement(animatedSprite);
                this.pendingItems.removeElementAt(0);
			}
		}
        // Computer cars rebuild their nearby-actor list here, for the target search in the next
        // update.
        if (mode != Session.playerIndex && onTrack && (this.lapCount > 0 || this.trackIndex > 20)) {
			this.nearbyActors.removeAllElements();
			for (int i = 0; i < Session.actors.size(); ++i) {
				final SceneNode sceneNode = (SceneNode)Session.actors.elementAt(i);
				if (sceneNode.group >= 0 && sceneNode.active && sceneNode.visible && FixedVector3.distanceSquared(sceneNode.position, position) < 3865470566400L) {
					this.nearbyActors.addElement(sceneNode);
				}
			}
		}
	}

    /**
     * Most counters step once per tick and stop at twice their sub-frame count, because paint
     * shows counter/2. The boost, hit and item counters stop at the plain sub-frame count.
     */
    private void tickAnimations() {
        if (this.steerAnim > 0) {
            ++this.steerAnim;
            if (this.steerAnim >= Session.tileSprites[11].getSubFrameCount(1) << 1) {
                this.steerAnim = 0;
			}
		}
        else if (this.steerAnim < 0) {
            --this.steerAnim;
            if (this.steerAnim <= -Session.tileSprites[11].getSubFrameCount(0) << 1) {
                this.steerAnim = 0;
			}
		}
        if (this.smokeAnimTicks > 0) {
            ++this.smokeAnimTicks;
            if (this.smokeAnimTicks >= Session.tileSprites[9].getSubFrameCount(0) << 1) {
                this.smokeAnimTicks = 0;
			}
		}
        if (this.oilAnimTicks > 0) {
            ++this.oilAnimTicks;
            if (this.oilAnimTicks >= Session.tileSprites[10].getSubFrameCount(0) << 1) {
                this.oilAnimTicks = 0;
			}
		}
        if (this.boostAnimTicks > 0) {
            ++this.boostAnimTicks;
            if (this.boostAnimTicks >= Session.tileSprites[12].getSubFrameCount(2)) {
                this.boostAnimTicks = 0;
			}
		}
        for (int i = 0; i < this.hitAnim.length; ++i) {
            if (this.hitAnim[i] > 0) {
                ++this.hitAnim[i];
                if (this.hitAnim[i] >= Session.tileSprites[8].getSubFrameCount(2)) {
                    this.hitAnim[i] = 0;
				}
			}
		}
        for (int i = 0; i < this.itemAnim.length; ++i) {
            if (this.itemAnim[i] > 0) {
                ++this.itemAnim[i];
                if (this.itemAnim[i] >= Session.tileSprites[14].getSubFrameCount(1)) {
                    this.itemAnim[i] = 0;
				}
			}
		}
	}

	/**
	 * Returns false when airborne or when no usable item is in slot 0. Otherwise it shifts the
	 * remaining slots forward, clears the last item number, and starts the item's effect.
	 */
	private boolean useItem() {
		if (isAirborne()) {
			return false;
		}
		short n = -1;
        if (this.slots[0][0] != -1 && (this.slots[0][1] == 0 || this.mode != Session.playerIndex)) {
            n = this.slots[0][0];
            for (int i = 0; i < this.slots.length - 1; ++i) {
                this.slots[i][0] = this.slots[i + 1][0];
                this.slots[i][1] = this.slots[i + 1][1];
			}
            this.slots[this.slots.length - 1][0] = -1;
		}
		final byte item = (byte)n;
		if (item < 0) {
			return false;
		}
        // An item sprite still playing is cut short and its item applied now, so the earlier item
        // is not lost.
        if (itemSprite != null) {
            itemSprite.release();
            itemSprite = null;
            if (this.pendingItem != 2) {
                applyItem(this.pendingItem);
            }
		}
        this.pendingItem = item;
        switch (this.pendingItem) {
            // Items 0, 1, 5 and 6 only start an animation; update applies them when it ends.
            case 0: {
                itemSprite = new Sprite(Session.sceneFile, Session.findSlot((short)item));
                itemSprite.setFrame(0);
                break;
            }
            case 1: {
                itemSprite = new Sprite(Session.sceneFile, Session.findSlot((short)item));
                itemSprite.setFrame(0);
                break;
            }
            case 2: {
                itemSprite = new Sprite(Session.sceneFile, Session.findSlot((short)item));
                itemSprite.setFrame(0);
                RacerCar rival = null;
				int n2 = -1;
                // Picks the car ranked closest ahead: the highest rank that is still lower than
                // this car's.
                for (int j = 0; j < Session.heroes.length; ++j) {
					final RacerCar racerCar = Session.heroes[j];
                    if (!racerCar.equals(this) && racerCar.rank < this.rank && n2 < racerCar.rank) {
						rival = racerCar;
						n2 = racerCar.rank;
					}
				}
                if (rival != null && rival.active) {
                    // The frame points toward the rival's side of the screen when the two
                    // last-painted x positions differ by more than 50 pixels.
                    if (rival.screenX < this.screenX - 50) {
                        itemSprite.setFrame(2);
                        System.out.println("命中左");
                    }
                    else if (rival.screenX > this.screenX + 50) {
                        itemSprite.setFrame(1);
                        System.out.println("命中右");
                    }
                    else {
                        itemSprite.setFrame(0);
                        System.out.println("命中0");
                    }
                    this.applyItem(this.pendingItem);
				}
				break;
            }
			case 3: {
				this.flashTicks += 200;
                this.flashCount = 3;
				break;
			}
			case 4: {
                this.applyItem(this.pendingItem);
                // fuelLevel was computed in the last update, so the HUD animation reflects the
                // level from before this refill.
                if (this.mode == GameScreen.joinCarIndex) {
                    if (this.fuelLevel < 4) {
                        Session.animTicks[this.fuelLevel] = 1;
						break;
					}
					Session.animTicks[3] = 1;
				}
				break;
			}
            case 5: {
                itemSprite = new Sprite(Session.sceneFile, Session.findSlot((short)item));
                itemSprite.setFrame(0);
                break;
            }
            case 6: {
                itemSprite = new Sprite(Session.sceneFile, Session.findSlot((short)item));
                itemSprite.setFrame(0);
                break;
            }
            case 7: {
                this.applyItem(this.pendingItem);
                break;
            }
            default:
                break;
		}
		return true;
	}

	/**
	 * Ignored while locked. An incoming animation still playing is triggered now, before the new
	 * item replaces queuedItem.
	 */
	private void queueItem(final byte b, final boolean b2) {
        if (b < 0 || lockTicks > 0) {
			return;
		}
        if (shieldSprite != null) {
            shieldSprite.release();
            shieldSprite = null;
            triggerItem(this.queuedItem);
		}
        this.queuedFlag = b2;
        switch (this.queuedItem = b) {
			// Item 0 takes effect at once, while items 1 and 2 wait for their animation to finish.
			case 0: {
                triggerItem(this.queuedItem);
				break;
			}
			case 1: {
                shieldSprite = new Sprite(Session.sceneFile, Session.findSlot(b));
                shieldSprite.setFrame(1);
				break;
			}
			case 2: {
                shieldSprite = new Sprite(Session.sceneFile, Session.findSlot(b));
                shieldSprite.setFrame(3);
				break;
			}
			default:
				break;
		}
	}

	private void applyItem(final byte b) {
		switch (b) {
			// Every car ranked ahead is hit and gains the rank gap as penalty: a user ranked 3
			// adds 2 to the car ranked 1.
			case 0: {
				for (int i = 0; i < Session.heroes.length; ++i) {
					final RacerCar racerCar = Session.heroes[i];
					final int n;
					if (!racerCar.equals(this) && (n = this.rank - racerCar.rank) > 0) {
						racerCar.penalty += n;
						racerCar.queueItem(b, false);
					}
				}
				return;
			}
			case 1: {
				for (int j = 0; j < Session.heroes.length; ++j) {
					final RacerCar racerCar3 = Session.heroes[j];
					// Only the first car found with rank 0 is hit.
					if (racerCar3.rank == 0) {
						racerCar3.queueItem(b, false);
						return;
					}
				}
				return;
			}
			case 2: {
				// Hits the active car exactly one rank ahead, if there is one.
				for (int k = 0; k < Session.heroes.length; ++k) {
					final RacerCar racerCar5 = Session.heroes[k];
					if (racerCar5.rank == this.rank - 1 && racerCar5.active) {
						racerCar5.queueItem(b, false);
						return;
					}
				}
				return;
			}
			case 3: {
                this.flashTicks = 200;
                this.flashCount = 3;
				return;
			}
			// Adds a quarter of the fuel tank and caps the total at 84000.
			case 4: {
                fuel += 21000;
                if (fuel > 84000) {
                    fuel = 84000;
                    return;
                }
				break;
			}
			case 5: {
				// The drop is recorded in effects so that this car does not hit it until
				// pruneEffects removes it.
				final AnimatedSprite animatedSprite = new AnimatedSprite((byte)5, new FixedVector3(position));
				animatedSprite.layer = b;
				animatedSprite.animation = Session.tileSprites[b];
				animatedSprite.sequence = 1;
				Session.cars.addElement(animatedSprite);
                this.effects.addElement(animatedSprite);
				break;
			}
			case 6: {
                // Placed midway across the track five points ahead. Its state holds that index
                // wrapped to the track's point count.
                Vehicle.drawSector(TrackRenderer.sceneMap, this.trackIndex + 5);
				final AnimatedSprite animatedSprite2 = new AnimatedSprite((byte)5, new FixedVector3((Vehicle.leftProbe.coordX + Vehicle.rightProbe.coordX) / 2L, (Vehicle.leftProbe.coordY + Vehicle.rightProbe.coordY) / 2L, (Vehicle.leftProbe.coordZ + Vehicle.rightProbe.coordZ) / 2L));
				animatedSprite2.layer = b;
                animatedSprite2.state = (short)((this.trackIndex + 5) % TrackRenderer.sceneMap.pointCount());
				animatedSprite2.animation = Session.tileSprites[b];
				animatedSprite2.sequence = 1;
				Session.cars.addElement(animatedSprite2);
                this.effects.addElement(animatedSprite2);
				return;
			}
			case 7: {
				if (this.mode == Session.playerIndex) {
					Session.startFireworks(120);
				}
                // Locks the car at speed 130000 for 120 ticks and blocks input or AI items for the
                // same time.
                lockTicks += 120;
                cooldownTicks = 120;
                moveSpeed = 130000L;
				break;
			}
			default:
				break;
		}
	}

    /**
     * Skipped entirely while pauseTicks runs. A shield with flashCount 3 absorbs two hits, and the
     * third hit clears it and lands.
     */
    private void triggerItem(final byte b) {
        if (this.pauseTicks > 0) {
			return;
		}
        if (this.flashTicks > 0) {
            --this.flashCount;
            if (this.flashCount > 0) {
				return;
			}
            this.flashTicks = 0;
		}
		switch (b) {
			case 0: {
                // The spin length is rounded down to a multiple of 14, with a minimum of 14.
                // Penalty 2 gives 16/14*14 = 14, and penalty 6 gives 28.
                this.spinTicks = (10 + this.penalty * 3) / 14 * 14;
                if (this.spinTicks < 14) {
                    this.spinTicks = 14;
				}
                this.clearPenalties();
				return;
			}
			case 1: {
                // Halves the speed, with a floor of 1, then knocks every car within ten times the
                // pair range of this car.
                slowDown(50, 1L);
				for (int i = 0; i < Session.heroes.length; ++i) {
					final RacerCar racerCar = Session.heroes[i];
                    if (FixedVector3.isNear(this.position, racerCar.position, pairRange(this, racerCar) * 10L)) {
						racerCar.startKnock();
                        if (!Session.isDragging() && racerCar.mode == Session.playerIndex) {
                            Session.setDragVector(6000L, 6000L, 5L, 5L);
						}
					}
				}
                this.clearPenalties();
				return;
			}
			case 2: {
                this.slowTicks = 60;
                if (!Session.isDragging() && this.mode == Session.playerIndex) {
                    Session.setDragVector(4000L, 4000L, 5L, 5L);
				}
                this.clearPenalties();
				break;
			}
			default:
				break;
		}
	}

    /**
     * Clears the oil and reverse timers only; penalty and the other timers are kept.
     */
    private void clearPenalties() {
        this.oilTicks = 0;
        this.reverseTicks = 0;
	}

	private void resolveCollisions() {
        // Car contact is checked only for an active car on the ground. A locked car knocks
        // unlocked cars it touches.
        if (this.active && !isAirborne()) {
            for (int i = 0; i < Session.heroes.length; ++i) {
                RacerCar racerCar = Session.heroes[i];
				if (!racerCar.equals(this) && racerCar.active && FixedVector3.isNear(racerCar.position, position, pairRange(this, racerCar))) {
                    if (lockTicks > 0 && racerCar.lockTicks <= 0) {
						racerCar.startKnock();
					}
                    final FixedVector3 collisionVector = racerCar.position.subtract(position);

                    // Stored as (x, -z) so it matches the (coordX, -coordZ) convention the file
                    // uses for headings.
                    tmpAccumulator.set(collisionVector.coordX, -collisionVector.coordZ);

                    // A positive dot product means this car is moving toward the other one, so it
                    // loses 10 percent scaled by (100 - dragRate). With dragRate 30, that is 7
                    // percent.
                    if (velocity.dot(tmpAccumulator) > 0L) {
						this.slowDown(10 * (100 - this.dragRate) / 100, 1L);
                        if (racerCar.active) {
                            racerCar.oilAnimTicks = 1;
						}
					}
                    else {
						racerCar.slowDown(10 * (100 - racerCar.dragRate) / 100, 1L);
                        if (this.active) {
                            this.oilAnimTicks = 1;
						}
					}
                    // The cross-product sign picks which side each car is on, and the two cars are
                    // turned in opposite directions. A locked car is not turned itself.
                    if (velocity.cross(tmpAccumulator) > 0L) {
                        if (lockTicks <= 0) {
                            applyForce(this.bumpForce());
						}
                        racerCar.applyForce(-racerCar.bumpForce());
                        if (!Session.isDragging() && (this.mode == Session.playerIndex || racerCar.mode == Session.playerIndex)) {
                            // Shake grows with the faster car's speed: at 75000 it is 3000 + 3000
                            // = 6000.
                            Session.setDragVector(3000L + 3000L * Math.max(moveSpeed, racerCar.moveSpeed) / 75000L, 3000L + 3000L * Math.max(moveSpeed, racerCar.moveSpeed) / 75000L, 4L, 4L);
						}
					}
					else {
                        if (lockTicks <= 0) {
                            this.applyForce(-this.bumpForce());
						}
                        racerCar.applyForce(racerCar.bumpForce());
                        if (!Session.isDragging() && (this.mode == Session.playerIndex || racerCar.mode == Session.playerIndex)) {
                            Session.setDragVector(3000L + 3000L * Math.max(moveSpeed, racerCar.moveSpeed) / 75000L, 3000L + 3000L * Math.max(moveSpeed, racerCar.moveSpeed) / 75000L, 4L, 4L);
						}
					}
				}
			}
		}
        for (int i = 0; i < Session.actors.size(); ++i) {
			final SceneNode sceneNode = (SceneNode)Session.actors.elementAt(i);
            // Group 3 actors are hit only by an airborne car; every other group only by a car on
            // the ground.
            if ((sceneNode.group != 3) ? !isAirborne() : isAirborne()) {
                // Contact radius is the car's radius plus 40000 for group 5 animated sprites, plus
                // the level's ramp range for group 2, and plus 20000 otherwise.
                if (sceneNode.group >= 0 && sceneNode.active && sceneNode.visible && FixedVector3.isNear(sceneNode.position, position, (sceneNode instanceof AnimatedSprite && sceneNode.group == 5) ? rangeTable[carType] + 40000L : (sceneNode.group == 0 || sceneNode.group == 1 || sceneNode.group == 3 || sceneNode.group == 4) ? rangeTable[carType] + 20000L : (sceneNode.group == 2) ? (rangeTable[this.carType] + GameConfig.rampRanges[Session.levelIndex]) : (rangeTable[carType] + 20000L))) {
                    // Pickups and hazards in groups 0, 1, 3, 4 and 5 are used up on contact, while
                    // group 2 ramps stay active.
                    if (sceneNode.group == 0 || sceneNode.group == 1 || sceneNode.group == 5 || sceneNode.group == 3 || sceneNode.group == 4) {
						sceneNode.deactivate();
                        if (sceneNode.group == 5) {
							sceneNode.visible = false;
						}
					}
                    switch (sceneNode.group) {
						case 0:
                        case 5: {
							Session.resetCount++;
                            fuel += 10500;
                            fuel = DataReader.clamp(fuel, 0, 84000);
                            if (this.active) {
                                for (int n = 0; n < this.hitAnim.length; ++n) {
                                    if (this.hitAnim[n] == 0) {
                                        this.hitAnim[n] = 1;
										Session.tileSprites[8].setFrame(2);
										break;
									}
								}
							}
                            if (this.mode == GameScreen.joinCarIndex) {
                                if (this.fuelLevel < 4) {
                                    Session.animTicks[this.fuelLevel] = 1;
									break;
								}
								Session.animTicks[3] = 1;
							}
							break;
						}
						case 1: {
							Session.playCount++;
							final int percent = DataReader.randomInt(100) + 1;
							int n2 = 0;
                            // 按权重随机抽取道具
                            for (int j = 0; j < GameConfig.itemWeights[rank + 1].length; ++j) {
                                if ((n2 += GameConfig.itemWeights[rank + 1][j]) >= percent) {
									Session.hasKey = true;
                                    this.addItem(GameConfig.itemWeights[0][j], true);
									break;
								}
							}
                            if (this.active) {
                                for (int n = 0; n < this.itemAnim.length; ++n) {
                                    if (this.itemAnim[n] == 0) {
                                        this.itemAnim[n] = 1;
										Session.tileSprites[14].setFrame(1);
										break;
									}
								}
							}
							break;
						}
						case 2: {
                            this.startJump();
							break;
						}
						case 3: {
							Session.resetCount++;
                            fuel += 21000;
                            fuel = DataReader.clamp(fuel, 0, 84000);
                            if (this.active) {
                                for (int n = 0; n < this.hitAnim.length; ++n) {
                                    if (this.hitAnim[n] == 0) {
                                        this.hitAnim[n] = 1;
										Session.tileSprites[8].setFrame(2);
										break;
									}
								}
							}
                            if (this.mode == GameScreen.joinCarIndex) {
                                if (this.fuelLevel < 4) {
                                    Session.animTicks[this.fuelLevel] = 1;
									break;
								}
								Session.animTicks[3] = 1;
							}
							break;
						}
						case 4: {
                            // Group 4 hazards have no effect while shielded or blinking after a
                            // knock.
                            if (this.flashTicks <= 0 && pauseTicks <= 0) {
                                this.clearPenalties();
                                slowDown(20, 1L);
                                if (this.active) {
                                    this.boostAnimTicks = 1;
                                    startKnock();
                                    if (!Session.isDragging() && this.mode == Session.playerIndex) {
                                        Session.setDragVector(6000L, 6000L, 5L, 5L);
									}
									Session.tileSprites[12].setFrame(2);
								}
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}
        // Dropped effects in Session.cars are skipped while they are still in this car's own
        // effects list. Any effect that is hit is removed, whatever its layer, and the index is
        // stepped back so that the next entry is not skipped.
        if (!isAirborne() && this.flashTicks <= 0 && pauseTicks <= 0) {
            for (int i = 0; i < Session.cars.size(); ++i) {
                final AnimatedSprite animatedSprite = (AnimatedSprite)Session.cars.elementAt(i);
                if (FixedVector3.isNear(animatedSprite.position, this.position, rangeTable[this.carType] + 20000L) && !this.effects.contains(animatedSprite)) {
                    switch (animatedSprite.layer) {
						case 5: {
                            slowDown(20, 1L);
                            this.clearPenalties();
                            this.boostAnimTicks = 1;
                            startKnock();
							Session.tileSprites[12].setFrame(2);
                            if (!Session.isDragging() && this.mode == Session.playerIndex) {
                                Session.setDragVector(6000L, 6000L, 5L, 5L);
							}
							break;
						}
						case 6: {
                            this.reverseTicks = 60;
							this.frontSprite.setFrame(22);
							this.rearSprite.setFrame(22);
							break;
						}
						default:
							break;
					}
					Session.cars.removeElementAt(i);
					--i;
				}
			}
		}
	}

	/**
	 * Hook that takes 10 percent off the speed, with a floor of 1, unless the car is airborne or
	 * locked.
	 */
	public final void onStep() {
        if (!isAirborne() && lockTicks <= 0) {
            slowDown(10, 1L);
		}
	}

	/**
	 * n is a percentage and n2 a floor. From 60000, a cut of 10 with floor 50000 gives 54000,
	 * while from 52000 it would give 46800, which is raised to 50000. Nothing changes while locked
	 * or when speed is already below the floor.
	 */
	private void slowDown(final int n, final long n2) {
        if (lockTicks > 0) {
			return;
		}
        if (moveSpeed < n2) {
			return;
		}
        moveSpeed -= n * moveSpeed / 100L;
        if (moveSpeed < n2) {
            moveSpeed = n2;
		}
	}

	/**
	 * Forgets this car's drops once they are far enough away, after which the car can hit them
	 * itself.
	 */
	private void pruneEffects() {
        for (int i = 0; i < this.effects.size(); ++i) {
			final AnimatedSprite animatedSprite = (AnimatedSprite)this.effects.elementAt(i);
			if (FixedVector3.distanceSquared(animatedSprite.position, position) > 7200000000L) {
                this.effects.removeElementAt(i);
				--i;
			}
		}
	}

    private static long pairRange(final RacerCar racerCar, final RacerCar racerCar2) {
        return rangeTable[racerCar.carType] + rangeTable[racerCar2.carType];
	}

	/**
	 * Each turn also costs speed, with a floor of 5000. An angle of 98304 gives (98304<<1)>>16 = 3
	 * percent.
	 */
	private void steerLeft() {
        long n = steerRate();
        if (this.reverseTicks > 0) {
            n = -n;
        }
		velocity.rotate(n);
        this.slowDown((int)(Math.abs(n) << 1 >> 16), 5000L);
	}

	private void steerRight() {
        this.hitCount++;
        long n = steerRate();
        if (this.reverseTicks > 0) {
            n = -n;
        }
		velocity.rotate(-n);
        this.slowDown((int)(Math.abs(n) << 1 >> 16), 5000L);
	}

    private void applyForce(final long n) {
        velocity.rotate(-n);
	}

	private void resetSpeed() {
        if (acceleration == 1200L) {
			return;
		}
        acceleration = 1200L;
		topSpeed = 67000L;
	}

	/**
	 * Needs at least 21000 fuel and no reversal, and does nothing if the car is already boosting.
	 */
	private void boost() {
        if (fuel >= 21000 && acceleration != 1500L && reverseTicks <= 0) {
			topSpeed = 75000L;
            acceleration = 1500L;
		}
	}

	/**
	 * Ignored while a jump is running; a new jump starts at speed 130000.
	 */
	private void startJump() {
        if (this.jumpTicks >= 0) {
			return;
		}
        this.jumpTicks = 0;
        moveSpeed = 130000L;
	}

	private void updateJump() {
        if (this.jumpTicks >= 0) {
            // Height is 80000t - 4000t². It peaks at 400000 when t is 10 and returns to 0 when t
            // is 20, which ends the jump; the t = 0 step is kept by the jumpTicks > 1 check.
            heightOffset = 80000L * this.jumpTicks + -8000L * this.jumpTicks * this.jumpTicks / 2L;
            ++this.jumpTicks;
            if (heightOffset <= 0L) {
                heightOffset = 0L;
			}
            if (heightOffset <= 0L && this.jumpTicks > 1) {
                this.jumpTicks = -1;
			}
		}
	}

    private boolean isAirborne() {
        if (heightOffset > 0L) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored while a knock is already running; the knock shows body frame 22.
	 */
	private void startKnock() {
        if (this.knockTicks >= 0) {
			return;
		}
        this.knockTicks = 0;
		this.frontSprite.setFrame(22);
		this.rearSprite.setFrame(22);
	}

	/**
	 * Called from both update and paint, so the knock advances twice in a tick that is painted.
	 * When it ends, 20 ticks of blinking start.
	 */
	private void tickKnock() {
        if (this.knockTicks >= 0) {
            ++this.knockTicks;
            if (this.knockTicks > this.frontSprite.getSubFrameCount(22)) {
                this.knockTicks = -1;
                this.pauseTicks = 20;
            }
		}
	}

	public final void paint(final Graphics graphics, final int n, int n2, final int n3) {
        if (!this.active) {
			return;
		}
        // Lean is 3*viewAngle/viewAngleRange, clamped to -2 to 2. The player's unlocked car uses
        // -steerOffset instead. Lean 0 maps to frame 3, -1 and -2 to frames 16 and 17, and 1 and 2
        // to frames 19 and 20.
        int clamp = DataReader.clamp((int) ((this.viewAngle * 3L << 2) / (GameConfig.viewAngleRange << 2)), -2, 2);
        if (this.mode == Session.playerIndex && this.lockTicks <= 0) {
            clamp = -RacerCar.steerOffset;
		}
        int index = 3;
        if (clamp < 0) {
            index = 16 - (clamp + 1);
		}
        else if (clamp > 0) {
            index = 19 + (clamp - 1);
		}
        if (this.knockTicks < 0 && this.reverseTicks <= 0) {
            this.frontSprite.changeFrame(index);
            this.rearSprite.changeFrame(index);
		}
        this.smokeSprite.changeFrame(index);
        if (this.damageSprite.changeFrame(index)) {
            this.damageSprite.setSubFrame(savedSubFrame);
		}
        tickKnock();
        this.sparkSprite.changeFrame(index);
        final int n4 = (int) (Camera.focal >> 8);
        final int n5 = SceneNode.sizeSteps.length;
        // Size step grows with depth n3 relative to the camera focal length; the player's car
        // always uses step 0, the first entry.
        int n6 = DataReader.clamp(Math.abs(n3) * n5 / n4, 0, n5 - 1);
        if (Session.playerIndex == this.mode) {
            n6 = 0;
		}
        final int n7 = SceneNode.sizeSteps[n6];
        final int n8 = -this.frontSprite.boundBottom * n7 / 100 + SceneNode.shadowOffset / (n6 + 1);
        if (this.flashTicks > 0) {
            final Sprite sprite = Session.tileSprites[3];
            sprite.setFrame(1);
            sprite.setSubFrame(this.flashTicks % (sprite.getSubFrameCount(1) << 1) / 2);
            sprite.paintClipped(graphics, n, n2 + n7 * 0 / 100, n7, n6);
        }
        // 受击后闪烁
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
            if (this.pauseTicks % 2 > 0) {
                drawLayers(graphics, n, n2, n6, n7, n8);
            }
        }
        else {
            drawLayers(graphics, n, n2, n6, n7, n8);
        }
        if (this.flashTicks > 0) {
            final Sprite sprite = Session.tileSprites[3];
            sprite.setFrame(0);
            sprite.paintClipped(graphics, n, n2 + n7 * 0 / 100, n7, n6);
            sprite.setFrame(2);
            // The front shield layer's sub-frame advances as flashTicks counts down.
            this.flashValue = framesUntilNext(this.flashTicks, sprite, 2);
            sprite.setSubFrame(this.flashValue);
            sprite.paintClipped(graphics, n, n2 + n7 * 0 / 100, n7, n6);
        }
        if (this.spinTicks > 0) {
            final Sprite sprite = Session.tileSprites[0];
            sprite.setFrame(this.animPhase);
            if (sprite.frameIndex == 0) {
                this.animPhase = DataReader.randomRange(1, 4);
                sprite.setFrame(this.animPhase);
			}
            sprite.setSubFrame(framesUntilNext(this.spinTicks, sprite, this.animPhase));
            if (sprite.isAtEnd()) {
                this.animPhase = DataReader.randomRange(1, 4);
                sprite.setFrame(this.animPhase);
			}
            sprite.paintClipped(graphics, n, n2 + n7 * 0 / 100, n7, n6);
		}
        // Item 2's sprite is shifted by a per-type offset, and the shifted y is also used for
        // every layer drawn after it.
        if (this.itemSprite != null) {
            if (this.pendingItem == 2) {
                n2 += barrelOffsets[this.carType];
			}
            this.itemSprite.paintClipped(graphics, n, n2, n7, n6);
		}
        if (this.shieldSprite != null) {
            this.shieldSprite.paintClipped(graphics, n, n2, n7, n6);
		}
        if (this.steerAnim != 0) {
            Session.tileSprites[11].setFrame((this.steerAnim < 0) ? 0 : 1);
            Session.tileSprites[11].setSubFrame(Math.abs(this.steerAnim) / 2);
            Session.tileSprites[11].paintClipped(graphics, n, n2, n7, n6);
		}
        if (this.oilAnimTicks != 0) {
            Session.tileSprites[10].setSubFrame(Math.abs(this.oilAnimTicks) / 2);
            Session.tileSprites[10].paintClipped(graphics, n, n2, n7, n6);
		}
        if (this.smokeAnimTicks != 0) {
            Session.tileSprites[9].setSubFrame(Math.abs(this.smokeAnimTicks) / 2);
            Session.tileSprites[9].paintClipped(graphics, n, n2, n7, n6);
		}
        if (this.boostAnimTicks != 0) {
            Session.tileSprites[12].setSubFrame(Math.abs(this.boostAnimTicks));
            Session.tileSprites[12].paintClipped(graphics, n, n2, n7, n6);
		}
        for (int i = 0; i < this.hitAnim.length; ++i) {
            if (this.hitAnim[i] != 0) {
				Session.tileSprites[8].setSubFrame(Math.abs(this.hitAnim[i]));
                Session.tileSprites[8].paintClipped(graphics, n, n2, n7, n6);
			}
		}
        for (int i = 0; i < this.itemAnim.length; ++i) {
            if (this.itemAnim[i] != 0) {
				Session.tileSprites[14].setSubFrame(Math.abs(this.itemAnim[i]));
                Session.tileSprites[14].paintClipped(graphics, n, n2, n7, n6);
			}
		}
        // The player's drawn position is shared for screen shake, and every car stores its own
        // position for item 2 aiming.
        if (this.mode == Session.playerIndex) {
            Session.shakeX = n;
            Session.shakeY = n2;
		}
        this.screenX = n;
        this.screenY = n2;
        if (this.mode != GameScreen.joinCarIndex) {
            DataReader.drawText(graphics, this.carName, this.screenX - DataReader.font.stringWidth(this.carName) / 2, this.screenY - (RacerCar.labelOffsets[this.carType] + 12) * SceneNode.sizeSteps[n6] / 100, 16777215, 0, null);
		}
	}

	/**
	 * The rear sprite is hidden while airborne. Sparks show while braking, and smoke shows while
	 * boosting, oiled, or reversed but not knocked.
	 */
	private int drawLayers(final Graphics graphics, final int n, int n2, final int n3, final int n4, final int n5) {
        if (!isAirborne()) {
            this.rearSprite.paintClipped(graphics, n, n2 + n5, n4, n3);
		}
        this.frontSprite.paintClipped(graphics, n, n2 + n5, n4, n3);
        if (this.acceleration == -800L) {
            this.sparkSprite.paintClipped(graphics, n, n2 + n5, n4, n3);
		}
        if (this.mode == Session.playerIndex) {
			Math.abs(RacerCar.steerOffset);
		}
        if (this.acceleration == 1500L || this.oilTicks > 0 || (this.reverseTicks > 0 && this.frontSprite.frameIndex != 22)) {
            this.smokeSprite.paintClipped(graphics, n, n2 + n5, n4, n3);
		}
        // During a lock, sub-frames 7 to 9 repeat while lockTicks runs from 116 down to 4; at 3
        // the sprite jumps to sub-frame 10.
        if (lockTicks > 0) {
			damageSprite.advance(true);
			if (lockTicks == 3) {
				damageSprite.setSubFrame(10);
			}
			if (lockTicks < 117 && lockTicks > 3 && damageSprite.subIndex > 9) {
				damageSprite.setSubFrame(7);
			}
			savedSubFrame = damageSprite.subIndex;
            if (this.carType == 3) {
				n2 -= 8;
			}
            damageSprite.paintClipped(graphics, n, n2 + n5, n4, n3);
		}
        return n2;
	}

	/**
	 * Releases every sprite and nulls the vectors, so update and paint must not be called on this
	 * car afterward.
	 */
	public final void reset() {
		super.reset();
        if (this.frontSprite != null) {
            this.frontSprite.release();
            this.frontSprite = null;
		}
        if (this.rearSprite != null) {
            this.rearSprite.release();
            this.rearSprite = null;
		}
		if (damageSprite != null) {
			damageSprite.release();
			damageSprite = null;
		}
        if (this.smokeSprite != null) {
            this.smokeSprite.release();
            this.smokeSprite = null;
		}
        if (this.sparkSprite != null) {
            this.sparkSprite.release();
            this.sparkSprite = null;
		}
        if (this.itemSprite != null) {
            this.itemSprite.release();
            this.itemSprite = null;
		}
        if (this.shieldSprite != null) {
            this.shieldSprite.release();
            this.shieldSprite = null;
		}
        if (this.nearbyActors != null) {
            this.nearbyActors.removeAllElements();
            this.nearbyActors = null;
		}
        if (this.effects != null) {
            this.effects.removeAllElements();
            this.effects = null;
		}
        if (this.pendingItems != null) {
            this.pendingItems.removeAllElements();
            this.pendingItems = null;
		}
        this.unusedBuffer = null;
	}

    /**
     * Counts sub-frames upward as n falls: with 8 sub-frames, n = 13 gives 3, n = 12 gives 4, and
     * n = 16 gives 0.
     */
    private static int framesUntilNext(final int n, final Sprite sprite, final int n2) {
		final int subFrameCount = sprite.getSubFrameCount(n2);
        if (n % subFrameCount == 0) {
			return 0;
		}
        return subFrameCount - n % subFrameCount;
	}
}
