/*
 * Runs a squad of units that a shared cursor actor steers, kept in a doubly linked list that
 * starts at the static head. Only the head calls updatePlayer, which moves the cursor and picks
 * targets. beginSelection sets a gathering point and uses broadcastState to put every unit into
 * state 1. In state 1 followers chase the unit in front of them while the head walks to the point,
 * then spreadFormation sends each follower to its own spot (state 2). Units end in state 3. The
 * static fields are shared by the whole squad, and damage takes dead units out of the list.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends Actor {
	/**
	 * When true, the next unit whose flag bit 8 is set resets all shared state and becomes the new
	 * head; start clears it again.
	 */
	static boolean initialized;
	/**
	 * Cursor actor whose x and y are the aim point for unit headings, launches and camera motion.
	 */
	static Actor player;
	static Actor hovered;
	static Actor pendingTarget;
	static Actor cursorEffect;
	static byte mode;
	static boolean active;
	static boolean wantsAttack;
	static boolean linked;
	static boolean started;
	static byte phaseTimer;
	static byte dirX;
	static byte dirY;
	static byte attackType;
	static Player head;
	static Actor lockedTarget;
	static byte grenades;
	static byte flashbangs;
	static byte unitCount;
	static byte turn;

	/**
	 * Target x and y followed by two cell bounds from World.updateAreas, written by
	 * spreadFormation and read in state 2.
	 */
	short[] route = new short[4];
	byte facing;
	short speed;
	Player next;
	Player prev;
	byte slot = -1;
	Actor sprite;
	short health = 200;

	public static final byte[] frameTable = new byte[] {
		0, 33, 33, 33, 0, -28, -28, -28
	};
	public static final byte[] offsetTable = new byte[] {
		-25, -25, 0, 3, 3, 3, 0, -25
	};
	public static byte speedScale = 6;
	static boolean skipInput = false;
	public static short scrollX;
	public static short delayTimer;

	/**
	 * 1 means moving to the leader or gathering point, 2 means walking to route, 3 means arrived.
	 */
	byte pathState;
	/**
	 * Holds the mode value given to broadcastState; update tests bits 64, 8 and 4 of it in state
	 * 3.
	 */
	int inputBits;
	private static int spreadX;
	private static int spreadY;
	private static byte formationDir;
	private static byte[] bounds = new byte[2];

	public void register() {
		// If flag bit 8 is clear, the actor starts as a plain Actor and never joins the squad.
		if ((flags & 8) == 0) {
			super.register();
			return;
		} else if (!initialized) {
			// append this unit to the end of the formation list
			Player node;
			// Walks to the tail, so head must already be set by an earlier reset start.
			for (node = head; node.next != null; node = node.next)
				;
			node.next = this;
			this.prev = node;
			this.next = null;
		} else {
			initialized = false;
			head = this;
			lockedTarget = null;
			this.next = (this.prev = null);
			player.phase = 6;
			player.setState(player.phase);
			player.posX = (short)(World.cameraX + 43);
			player.posY = (short)(World.cameraY + 32);
			dirX = dirY = 0;
			mode = 0;
			started = true;
			hovered = null;
			pendingTarget = null;
			cursorEffect = null;
			phaseTimer = 0;
			active = true;
			wantsAttack = false;
			linked = false;
			grenades = flashbangs = unitCount = turn = 0;
			GameCanvas.drawHudIcon(0, 0, 0);
		}

		// Slot counts units in order since the last reset, so the first unit gets 0; the HUD uses
		// it as a row index.
		this.slot = turn++;
		++unitCount;
		++grenades;
		++flashbangs;
		this.health = 200;
		this.setAnimation((byte)0);
		// Clears the low three bits, so a state of 13 gives 8.
		this.phase = (byte)(this.state & 0xFFFFFFF8);
		this.dir = World.directionTo(player.posX - this.posX, player.posY - this.posY);
		this.changeState(this.phase, this.dir);
		this.sprite = World.hoverEntity.copyAt(this.posX, this.posY, 0, World.hoverEntity.state);
		this.sprite.phase = 0;
		this.sprite.changeState(this.sprite.phase, this.dir);
		GameCanvas.drawHudIcon(2, 2, grenades);
		GameCanvas.drawHudIcon(2, 3, flashbangs);
		// Health sits in the upper 16 bits and 200 in the lower, so a fresh unit sends
		// (200<<16)+200.
		GameCanvas.drawHudIcon(3, this.slot, (this.health << 16) + 200);
	}

	public void unlink() {
		// A lone head is never removed, so head never becomes null.
		if (head.next == null) {
			return;
		} else {
			if (this == head) {
				head = head.next;
			}

			if (this.next != null) {
				this.next.prev = this.prev;
			}

			if (this.prev != null) {
				this.prev.next = this.next;
			}

			return;
		}
	}

	private void setAnimation(byte index) {
		// An index outside 0..3 falls back to entry 0, and speed comes from stats[2] of that slot.
		if (index >= 0 && index < 4) {
			this.facing = index;
		} else {
			this.facing = 0;
		}

		this.speed = World.actorPool[this.facing].attrs[2];
	}

	private void attack(Actor target) {
		if (target != null && this.phase != 16) {
			short moveSpeed = this.speed;
			int spare = 9;
			// For kind 1 damage lands only on frames where the counter's low two bits are 0, and
			// for kind 2 only on the other frames; at counter 6 (6&3=2) kind 1 deals 0 and kind 2
			// deals speed.
			int frameParity = GameCanvas.frameCounter & 3;
			if (attackType == 0) {
				return;
			}

			// Kinds 4 and 3 ignore speed and deal a fixed 612 or 356.
			if (attackType == 4) {
				moveSpeed = 612;
				this.lastDir = 32;
				int spareCount = 14;
			} else {
				this.lastDir = 16;
			}

			if (attackType == 1 && frameParity != 0) {
				moveSpeed = 0;
			} else if (attackType == 2 && frameParity == 0) {
				moveSpeed = 0;
			} else if (attackType == 3) {
				moveSpeed = 356;
				int spareCount = 14;
			}

			World.addQueuedPoint(player.posX, player.posY);
			target.applyDamage(this, moveSpeed);
			return;
		}
	}

	public void applyDamage(Actor attacker, int amount) {
		if (this.health > 0) {
			this.health -= amount;
			if (this.health <= 0) {
				// Clamping to 0 keeps the packed HUD value from going negative.
				this.health = 0;
				GameCanvas.playSound(4, 1);
				this.lastDir = -80;
				// The last unit to die starts World.targetCount at 250.
				--unitCount;
				this.unlink();
				super.register();
				if (unitCount == 0) {
					World.targetCount = 250;
				}

				GameCanvas.drawHudIcon(3, this.slot, (this.health << 16) + 200);
			} else {
				this.lastDir = 40;
				World.addQueuedPoint(this.posX, (short)(this.posY - 20));
				GameCanvas.drawHudIcon(1, this.slot, (this.health << 16) + 200);
			}
		}
	}

	public boolean isReady() {
		if (this.health > 0) {
			return true;
		} else {
			return false;
		}
	}
	public static void updatePlayer() {
		player.nextFrame();
		if (cursorEffect != null) {
			cursorEffect.nextFrame();
			// A cursorEffect started at frame -60 counts up once per tick and is dropped on
			// reaching -1, which takes 59 ticks.
			if (++cursorEffect.phase >= -1) {
				cursorEffect = null;
			}
		}

		// cursor movement accelerates while a direction key is held
		int dx = 0;
		int dy = 0;
		if (GameCanvas.consumeKey(260, false)) {
			dx = -3;
			if (dirX > -2) {
				--dirX;
			}
		}

		if (GameCanvas.consumeKey(1032, false)) {
			dx = 3;
			if (dirX < 2) {
				++dirX;
			}
		}

		if (GameCanvas.consumeKey(65, false)) {
			dy = -3;
			if (dirY > -2) {
				--dirY;
			}
		}

		if (GameCanvas.consumeKey(4098, false)) {
			dy = 3;
			if (dirY < 2) {
				++dirY;
			}
		}

		// A skipped frame moves by the raw ±3 and keeps the built-up speed.
		if (!skipInput) {
			if (dx == 0) {
				dirX = 0;
			} else {
				dx += dirX;
			}

			if (dy == 0) {
				dirY = 0;
			} else {
				dy += dirY;
			}
		} else {
			skipInput = false;
		}

		// Turns the delta into an absolute position; with no key held, dx and dy stay 0 and the
		// move is skipped.
		if (dx != 0 || dy != 0) {
			dx += player.posX;
			dy += player.posY;
		}

		if (World.containsPoint(World.viewport, dx, dy) && (dx != 0 || dy != 0)) {
			player.posX = (short)dx;
			player.posY = (short)dy;
		} else if (!World.containsPoint(World.viewport, player.posX, player.posY)) {
			if (player.posX < World.cameraX) {
				player.posX = World.cameraX;
			} else if (player.posX > World.cameraX + 87) {
				player.posX = (short)(World.cameraX + 87);
			}

			if (player.posY < World.cameraY) {
				player.posY = World.cameraY;
			} else if (player.posY > World.cameraY + 65) {
				player.posY = (short)(World.cameraY + 65);
			}
		}

		boolean hoverBot = hovered != null && hovered.kind == Actor.KIND_BOT;
		wantsAttack = false;
		// Phase toggles between 0 and 1 on key 16. In phase 1, confirming on a bot selects its
		// position in mode 1 and locks it.
		switch (mode) {
		case 0:
			selectTarget(hovered, false);
			if (hoverBot) {
				if (GameCanvas.consumeKey(262656, false)) {
					wantsAttack = true;
				}
			} else if (GameCanvas.consumeKey(262656, true)) {
				if (hovered == null || hovered.kind != Actor.KIND_DOOR) {
					beginSelection(getRange(hovered), hovered, player.posX, player.posY);
				} else if (hovered.attrs[6] < 0) {
					GameCanvas.subState = 1;
				} else if (World.entities[hovered.attrs[6]].phase == 0) {
					GameCanvas.blinkTimer = 10;
					GameCanvas.messageType = 2;
				} else {
					GameCanvas.subState = 1;
				}
			}

			if (GameCanvas.consumeKey(16, true)) {
				player.phase = 9;
				mode = 1;
			}
			break;
		case 1:
			if (hovered != null) {
				if (hovered.kind != Actor.KIND_BOT) {
					selectTarget(hovered, false);
				}
			} else {
				player.phase = 9;
			}

			if (hoverBot) {
				player.phase = 12;
				if (GameCanvas.consumeKey(262656, false) && beginSelection(1, hovered, hovered.posX, hovered.posY)) {
					lockedTarget = hovered;
					linked = true;
				}
			} else if (GameCanvas.consumeKey(262656, true)) {
				if (hovered == null || hovered.kind != Actor.KIND_DOOR) {
					beginSelection(getRange(hovered), hovered, player.posX, player.posY);
				} else if (hovered.attrs[6] < 0) {
					GameCanvas.subState = 1;
				} else if (World.entities[hovered.attrs[6]].phase == 0) {
					GameCanvas.blinkTimer = 10;
					GameCanvas.messageType = 2;
				} else {
					GameCanvas.subState = 1;
				}
			}

			if (GameCanvas.consumeKey(16, true)) {
				cursorEffect = null;
				mode = 0;
				selectTarget(hovered, false);
			}
		}

		if (player.phase != player.state) {
			player.setState(player.phase);
		}

		// With panSteps negative the camera aims midway between head and cursor, but never more
		// than 14 below the head: head.y 100 and cursor 160 give midpoint 130, and 100 <= 116
		// picks 114.
		if (World.panSteps < 0) {
			if (head.posY <= (head.posY + player.posY >> 1) - 32 + 18) {
				World.moveCamera(head.posX + player.posX >> 1, head.posY - 18 + 32, 2, 2);
			} else {
				World.moveCamera(head.posX + player.posX >> 1, head.posY + player.posY >> 1, 2, 2);
			}
		}

	}

	/**
	 * Sets the cursor frame from the target type. With spawnCursor set, it reuses or spawns
	 * cursorEffect at frame -60 so updatePlayer retires it later.
	 */
	public static void selectTarget(Actor target, boolean spawnCursor) {
		if (target == null) {
			if (spawnCursor) {
				if (cursorEffect != null) {
					cursorEffect.posX = player.posX;
					cursorEffect.posY = player.posY;
				} else {
					cursorEffect = player.copyAt(player.posX, player.posY, 520, (byte)7);
				}

				cursorEffect.phase = -60;
			} else {
				player.phase = 6;
			}
		} else if (target.kind == Actor.KIND_BOT) {
			switch(attackType) {
			case 1:
				player.phase = 10;
				break;
			case 2:
				player.phase = 2;
				break;
			case 3:
				player.phase = 3;
				break;
			case 4:
				player.phase = 9;
				break;
			default:
				player.phase = 13;
			}

			if (mode == 1) {
				if (cursorEffect != null) {
					cursorEffect.posX = player.posX;
					cursorEffect.posY = player.posY;
					cursorEffect.setState((byte)12);
				} else {
					cursorEffect = player.copyAt(player.posX, player.posY, 520, (byte)12);
				}

				cursorEffect.phase = -60;
			}
		} else {
			int cursorType = -1;
			switch(target.kind) {
			case Actor.KIND_PLAYER:
				player.phase = 15;
				break;
			case Actor.KIND_HOSTAGE:
				player.phase = 8;
				break;
			case Actor.KIND_BOMB:
				player.phase = 4;
				cursorType = 5;
				break;
			case Actor.KIND_DOOR:
				player.phase = 0;
				cursorType = 1;
				break;
			case Actor.KIND_PICKUP:
				player.phase = 14;
				break;
			case Actor.KIND_BACKGROUND:
				player.phase = 0;
			}

			if (spawnCursor && cursorType >= 0) {
				if (cursorEffect != null) {
					cursorEffect.posX = player.posX;
					cursorEffect.posY = player.posY;
					cursorEffect.setState((byte)cursorType);
				} else {
					cursorEffect = player.copyAt(player.posX, player.posY, 520, (byte)cursorType);
				}

				cursorEffect.phase = -60;
			}
		}

	}

	private void spreadFormation() {
		byte count = unitCount;
		int ring = 1;
		// The gathering point lies 6 units behind the head along its heading.
		spreadX = head.posX - dirDeltaX[head.dir] * 6;
		spreadY = head.posY - dirDeltaY[head.dir] * 6;
		byte[] bs = World.updateAreas(spreadX, spreadY, head.terrainA, head.terrainB);
		bounds[0] = bs[0];
		bounds[1] = bs[1];
		// place each follower around the gathering point
		for(Player cur = head.next; cur != null; ++ring) {
			// Each follower's direction is dir rotated by ring*(6-count); with 3 units ring 1
			// rotates by 3 and ring 2 by 6, minus 1, giving 5.
			byte dirIdx = wrapDir(formationDir, ring * (6 - count));
			if (count == 3 && ring == 2) {
				dirIdx = wrapDir(dirIdx, -1);
			}

			int nx = spreadX + dirDeltaX[dirIdx] * 6;
			int ny = spreadY + dirDeltaY[dirIdx] * 6;
			// An unreachable spot falls back to the gathering point itself.
			if (World.findBestStep(this, nx, ny, bounds[0], bounds[1], false) < 0) {
				nx = spreadX;
				ny = spreadY;
			}

			cur.route[0] = (short)nx;
			cur.route[1] = (short)ny;
			byte[] bs1 = World.updateAreas(nx, ny, bounds[0], bounds[1]);
			cur.route[2] = (short)bs1[0];
			cur.route[3] = (short)bs1[1];
			cur.pathState = 2;
			cur = cur.next;
		}

		this.pathState = 3;
		if (cursorEffect != null) {
			// Frame -1 makes the next updatePlayer drop the effect.
			cursorEffect.phase = -1;
		}
	}

	public void placeUnit(byte slotType, boolean requireClear) {
		if (World.pendingEntity != null) {
			return;
		}

		byte slotIndex = -1;
		// Reduces to: requireClear is false, or the line to the cursor is not blocked.
		if (!World.lineBlocked(this.posX, this.posY, player.posX, player.posY, 2) && requireClear || !requireClear) {
			if (slotType == 2 && grenades > 0) {
				--grenades;
				// The decremented count is both the remaining ammo and the HUD index to redraw.
				slotIndex = grenades;
			} else if (slotType == 3 && flashbangs > 0) {
				--flashbangs;
				slotIndex = flashbangs;
			}

			if (slotIndex >= 0) {
				GameCanvas.drawHudIcon(2, slotType, slotIndex);
				launchAt(this.dir, player.posX, player.posY, this.kind, slotType, false);
				this.lastDir = 24;
			}
		} else {
			GameCanvas.blinkTimer = 10;
			GameCanvas.messageType = 0;
		}
	}
	/**
	 * Only the head runs updatePlayer, once per tick. A new lastDir is applied and the tick
	 * ends; the next tick sees it matched and resets it to -1, meaning none.
	 */
	public void advance() {
		boolean isHead = this == head;
		if (isHead && started) {
			updatePlayer();
		}
		if (lastDir != -1) {
			if (phase != lastDir) {
				phase = lastDir;
				changeState(phase, dir);
				if (phase == 40) {
					sprite.phase = 24;
					sprite.dir = dir;
					sprite.changeState(sprite.phase, sprite.dir);
				} else if (phase == 16) {
					sprite.phase = 0;
					sprite.dir = dir;
					sprite.changeState(sprite.phase, sprite.dir);
				} else {
					sprite.nextFrame();
				}

				return;
			} else {
				lastDir = -1;
			}
		}

		nextFrame();
		sprite.nextFrame();
		// If animDone is set, a death frame of -80 becomes -76, sets flag bit 64 and toggles bit
		// 8; if not, the unit is destroyed at -80.
		if (phase >= 16 || phase <= -80) {
			if (!animDone) {
				if (phase == -80) {
					pushAway();
				}

				return;
			}

			if (phase == -80) {
				phase = -76;
				changeState(phase, dir);
				flags |= 64;
				flags ^= 8;
				return;
			}
		}

		if (wantsAttack) {
			attack(hovered);
		}

		if (GameCanvas.consumeKey(8320, true)) {
			placeUnit((byte)2, true);
		} else if (GameCanvas.consumeKey(2080, true)) {
			placeUnit((byte)3, true);
		}

		if (lastDir != -1) {
			return;
		}

		byte targetDir = -1;
		// drop the lock when the locked target is no longer a valid living bot
		if (linked && (mode != 1 || lockedTarget == null || lockedTarget.kind != Actor.KIND_BOT || !lockedTarget.isReady())) {
			lockedTarget = null;
			linked = false;
			mode = 0;
		}

		// Followers chase prev until within 12. A linked head attacks within 12 with kind 4,
		// otherwise it walks to the gathering point until within 6 or no step exists, and then
		// spreads the formation.
		if (pathState == 1) {
			if (this.prev != null) {
				if (!this.isNear(this.prev.posX, this.prev.posY, 12)) {
					targetDir = World.findBestStep(this, this.prev.posX, this.prev.posY, this.prev.terrainA, this.prev.terrainB, true);
				}
			} else if (linked) {
				if (this.isNear(lockedTarget.posX, lockedTarget.posY, 12)) {
					attackType = 4;
					this.attack(lockedTarget);
					this.spreadFormation();
					return;
				}

				targetDir = World.findBestStep(this, lockedTarget.posX, lockedTarget.posY, lockedTarget.terrainA, lockedTarget.terrainB, true);
			} else if (this.isNear(spreadX, spreadY, 6) || (targetDir = World.findBestStep(this, spreadX, spreadY, bounds[0], bounds[1], false)) < 0) {
				this.spreadFormation();
			}
		} else if (pathState == 2) {
			if (this.isNear(route[0], route[1], 6) || (targetDir = World.findBestStep(this, route[0], route[1], route[2], route[3], true)) < 0) {
				this.pathState = 3;
			}
		} else if (pathState == 3 && isHead && lockedTarget != null) {
			// The mode values 97, 81 and 67 from getRange all contain bit 64, so this block runs
			// once. Broadcasting bits & -65 clears it, and delayTimer then counts down to
			// releasing the target.
			if ((inputBits & 64) != 0) {
				if (lockedTarget.kind == Actor.KIND_BOMB) {
					scrollX = 10;
				} else {
					scrollX = 0;
					if ((inputBits & 8) != 0) {
						// Aims the cursor 50 units along dir and fires without the line check.
						player.posX = (short)(spreadX + dirDeltaX[formationDir] * 50);
						player.posY = (short)(spreadY + dirDeltaY[formationDir] * 50);
						this.dir = World.directionTo(player.posX - this.posX, player.posY - this.posY);
						this.placeUnit((byte)2, false);
					} else if ((inputBits & 4) != 0) {
						player.posX = (short)(spreadX + dirDeltaX[formationDir] * 50);
						player.posY = (short)(spreadY + dirDeltaY[formationDir] * 50);
						this.dir = World.directionTo(player.posX - this.posX, player.posY - this.posY);
						this.placeUnit((byte)3, false);
					}
				}

				delayTimer = scrollX;
				broadcastState(inputBits & -65, (byte) 3);
			}

			if (--delayTimer < 0) {
				lockedTarget.activate(true);
				lockedTarget = null;
				linked = false;
			}
		}

		this.dir = World.directionTo(player.posX - this.posX, player.posY - this.posY);
		// A valid step gives the walking offset and frame 0; otherwise the unit stands in frame 8
		// and faces the cursor.
		if (targetDir >= 0) {
			this.sprite.dir = targetDir;
			this.sprite.phase = 8;
			this.velX = stepX[targetDir];
			this.velY = stepY[targetDir];
			this.phase = 0;
		} else {
			this.sprite.dir = this.dir;
			this.sprite.phase = 0;
			this.velX = this.velY = 0;
			this.phase = 8;
		}

		// A linked head faces its locked target with frame 32 and state -1.
		if (linked && isHead) {
			this.dir = World.directionTo(lockedTarget.posX - this.posX, lockedTarget.posY - this.posY);
			this.state = -1;
			this.changeState((byte)32, this.dir);
		} else {
			this.changeState(this.phase, this.dir);
		}

		this.sprite.changeState(this.sprite.phase, this.sprite.dir);
		if (velX != 0 || velY != 0) {
			this.move(false, true);
			this.sprite.posX = this.posX;
			this.sprite.posY = this.posY;
			// The camera scrolls by the same offset the head moved.
			if (isHead) {
				World.moveCamera(velX, velY, 0, 0);
			}
		}
	}
	public void paint(Graphics graphics) {
		GameCanvas.drawSprite(graphics, this);
		// The overlay sprite is hidden only for a dead unit in frame -76 or -80.
		if (this.health > 0 || this.phase != -76 && this.phase != -80) {
			GameCanvas.drawSprite(graphics, this.sprite);
		}

	}

	private static void broadcastState(int bits, byte state) {
		Player node = head;

		while(node != null) {
			node.inputBits = bits;
			node.pathState = state;
			node = node.next;
		}
	}

	/**
	 * Mode 1 makes beginSelection treat the cursor position as a ground point; any other value
	 * takes the target path.
	 */
	private static int getRange(Actor target) {
		if (target != null) {
			switch(target.kind) {
			case Actor.KIND_HOSTAGE:
				return 97;
			case Actor.KIND_BOMB:
				return 81;
			case Actor.KIND_DOOR:
				return 67;
			}
		}

		return 1;
	}

	public static boolean beginSelection(int mode, Actor target, int cellX, int cellY) {
		byte[] bs;
		// Terrain must be 0 and reachable from head, or the selection fails with message 0.
		if (mode == 1) {
			if (World.collisionAt(cellX, cellY, true) != 0) {
				GameCanvas.blinkTimer = 10;
				GameCanvas.messageType = 0;
				return false;
			}

			bs = World.updateAreas(cellX, cellY, -1, -1);
			if (World.findBestStep(head, cellX, cellY, bs[0], bs[1], true) == -1) {
				GameCanvas.blinkTimer = 10;
				GameCanvas.messageType = 0;
				return false;
			}

			spreadX = cellX;
			spreadY = cellY;
			formationDir = head.dir;
		} else {
			if (target == null || target == lockedTarget) {
				return false;
			}

			// The gathering point is 9 units along the target's stats[5] direction, and dir is
			// that direction rotated by 4.
			formationDir = (byte)target.attrs[5];
			spreadX = target.posX + dirDeltaX[formationDir] * 9;
			spreadY = target.posY + dirDeltaY[formationDir] * 9;
			formationDir = wrapDir(formationDir, 4);
		}

		selectTarget(target, true);
		lockedTarget = target;
		delayTimer = 0;
		// Every unit gets the mode as inputBits and restarts in state 1.
		broadcastState(mode, (byte) 1);
		bs = World.updateAreas(spreadX, spreadY, -1, -1);
		bounds[0] = bs[0];
		bounds[1] = bs[1];
		return true;
	}
}
