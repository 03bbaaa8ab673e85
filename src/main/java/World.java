/**
 * Runs one level as shared static state: start resets actors, the camera and the route tables, and
 * update is then called once per frame. Each frame either plays the queued camera path in
 * pathX/pathY or acts on state, where state 0 picks targets, computes one area's routes and checks
 * progress. Areas in courseCells are joined by links; computeRoutes fills distance and nextLink by
 * breadth-first search, and findBestStep combines those tables with tile collision to pick one of
 * eight directions. Camera moves build up in scrollDeltaX/Y through moveCamera and are applied
 * with clamping in updateScroll. start needs entities, courseCells and the map size loaded first,
 * and release drops them again.
 */
public class World {
	static Actor[] actorPool;
	static Actor spareEntity;
	static Actor tempEntity;
	static Actor hoverEntity;
	static Actor lockedOnEntity;
	static byte defaultSpriteSet;
	public static Actor pendingEntity;
	static int waitTimer = -1;
	public static int pointIndex = 0;
	public static int pathIndex = -1;
	public static int pathCount = 0;
	/**
	 * Camera path points, at most 10; pointIndex is the point being approached and pathCount how
	 * many are stored.
	 */
	public static int[] pathX = new int[10];
	public static int[] pathY = new int[10];
	public static short spawnX;
	public static short spawnY;
	public static short cameraX;
	public static short cameraY;
	public static short maxScrollX;
	public static short maxScrollY;
	public static Actor[] entities;
	public static String[] labels;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileSize;
	public static int tileShift;
	static short[][] courseCells;
	static byte[] linkCounts;
	static byte[][] areaLinks;
	static boolean[] costAhead;
	static short[] pointX;
	static short[] pointY;
	static byte[] linkFrom;
	static byte[] linkTo;
	static byte[] linkData;
	public static Actor entityHead;
	public static Actor obstacleHead;
	public static Actor currentEntity;
	public static short[] viewport = new short[4];
	public static short[] killCounts = new short[3];
	public static short[] currentScore = new short[3];
	public static short totalScore;
	public static int chainCount;
	public static long chainStartTime;
	public static long elapsedSecond;
	public static long startTime;
	public static byte hostagesLeft;
	public static byte bombsLeft;
	public static int targetCount;
	public static boolean finished;
	public static short returnCameraX;
	public static short returnCameraY;
	public static int state;
	public static boolean pauseRequested;
	public static boolean graceMode;
	static boolean isTalking;
	private static int shakeAmount;
	private static int shakeDuration;
	private static int shakeTimer;
	private static int scrollDeltaX;
	private static int scrollDeltaY;
	private static int panRemainX;
	private static int panRemainY;
	private static int panStepX;
	private static int panStepY;
	public static int panSteps;
	/**
	 * Both tables are indexed [from area][to area]: distance holds the hop count, 127 when
	 * unreachable, and nextLink the first link to take out of the from area.
	 */
	static byte[][] nextLink;
	static byte[][] distance;
	static int updateQueueLength;
	static int updateQueueIndex;
	/**
	 * Areas waiting for computeRoutes, one handled per frame; queued marks areas already in it so
	 * none is added twice.
	 */
	static byte[] updateQueue;
	static boolean[] queued;
	static boolean[] visited;
	static byte[] searchQueue;
	public static short[] queueX = new short[10];
	public static short[] queueY = new short[10];
	public static short queueLen = 0;
	/**
	 * Offsets added to a base direction modulo 8: straight first, then one step to each side, then
	 * two; A tries the clockwise side first and B the counter-clockwise side.
	 */
	static byte[] cornerDirsA = {0, 1, 7, 2, 6};
	static byte[] cornerDirsB = {0, 7, 1, 6, 2};
	/**
	 * Unit (x, y) steps for the eight directions, 0 pointing up and going clockwise, so 2 is right
	 * and 4 is down.
	 */
	static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
	/**
	 * Shared result of findAreas and updateAreas; each call overwrites it, so callers must read it
	 * before calling again.
	 */
	static byte[] resultPair = new byte[2];
	/**
	 * Collision class per terrain set and tile, indexed by terrainIndex and the low six bits of a
	 * map tile; values above 1 block a step in findBestStep.
	 */
	public static final byte[][] tileCollision = {{4, 4, 0, 4, 4, 4, 2, 4, 2, 2, 2, 4, 4, 4, 2, 0, 2, 4, 4, 2, 4, 4, 4, 0, 4, 0, 4,
			4, 2, 2, 4, 4, 2, 0, 4, 2, 4, 4, 2, 2},
			{4, 0, 2, 0, 2, 4, 2, 4, 0, 0, 2, 2, 4, 2, 0, 4, 2, 2, 0, 2, 0, 0, 2, 2, 4, 4, 2, 0, 2, 2, 4, 0, 0, 2, 0, 2,
			2, 2, 0, 4}};
	public static int terrainIndex;
	public static int statusFlags;

	public static void start() throws Exception {
		entityHead = null;
		obstacleHead = null;
		pendingEntity = null;
		finished = false;
		chainCount = -1;
		graceMode = false;
		isTalking = false;
		targetCount = 0;
		cameraX = 0;
		cameraY = 0;

		for (int i = 0; i < 3; i++) {
			killCounts[i] = 0;
			currentScore[i] = 0;
		}

		startTime = System.currentTimeMillis();
		elapsedSecond = 0L;
		Player.player.lastDir = 99;
		Player.player.register();
		// Largest camera origin that keeps the 87 by 65 view inside the map; addTouchPoint clamps
		// against it.
		spawnX = (short) (mapWidth * tileSize - 87);
		spawnY = (short) (mapHeight * tileSize - 65);
		pathIndex = -1;
		pathCount = 0;
		pointIndex = 0;
		Player.initialized = true;

		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null) {
				entities[i].update();
			}
		}

		// A one-step pan followed by updateScroll centers the camera on the lead unit at once,
		// since the single step carries the whole distance.
		moveCamera(Player.head.posX, Player.head.posY, 1, 2);
		updateScroll();
		// The cursor starts at the view center, 43 and 32 being half of 87 and 65.
		Player.player.posX = (short) (cameraX + 43);
		Player.player.posY = (short) (cameraY + 32);
		int count = courseCells.length;
		// Tables are square in the area count and are only filled as the update queue is worked
		// through during the first frames.
		nextLink = new byte[count][count];
		distance = new byte[count][count];
		searchQueue = new byte[count];
		visited = new boolean[count];
		updateQueue = new byte[count];
		queued = new boolean[count];
		updateQueueLength = count;
		updateQueueIndex = 0;

		// every area gets its routes computed once, spread over the following frames
		for (byte i = 0; i < count; i++) {
			updateQueue[i] = i;
			queued[i] = true;
		}

		updateQueueIndex = 0;
		GameCanvas.briefingText = currentLabel();
		// The hostage and bomb counts come from the current entity's data slots 6 and 7.
		hostagesLeft = (byte) currentEntity.attrs[6];
		bombsLeft = (byte) currentEntity.attrs[7];
		pauseRequested = false;
		state = 1;
		GameCanvas.subState = 4;
	}

	public static void checkProgress() {
		if (graceMode && GameCanvas.frameCounter > 15) {
			state = 3;
		}

		// Lost when no units are left, the lead unit is in state -76 and nothing is pending, or
		// when the chain counter has run down to exactly 0.
		if (Player.unitCount <= 0 && Player.head.phase == -76 && pendingEntity == null || chainCount == 0) {
			state = 3;
			GameCanvas.frameCounter = 0;
		} else if (pauseRequested && GameCanvas.subState != 2) {
			pauseRequested = false;
			state = 1;
			GameCanvas.frameCounter = 0;

			// Walks the objective chain through data[4]; any step in state 0 keeps play going, and
			// one in state -1 loses unless graceMode turns it into continued play.
			for (short index = currentEntity.attrs[4]; index >= 0 && entities[index] != null; index = entities[index].attrs[4]) {
				if (entities[index].phase == 0) {
					state = 0;
				} else if (entities[index].phase == -1) {
					if (!graceMode) {
						state = 3;
						break;
					}

					state = 0;
					break;
				}
			}

			GameCanvas.briefingText = currentLabel();
			// State still 1 means every chained step is done, so the next objective in data[5] is
			// taken, and -1 there ends the level as won.
			if (state == 1) {
				short next = currentEntity.attrs[5];
				if (next == -1) {
					state = 2;
					GameCanvas.frameCounter = 0;
					GameCanvas.pendingKind = 4;
					finished = true;
					GameCanvas.playSound(1, 0);
					// Seconds are added to any already counted, so the time survives earlier
					// accumulation.
					elapsedSecond += (System.currentTimeMillis() - startTime) / 1000L;
					computeScore();
					return;
				}

				currentEntity = entities[next];
				chainCount = currentEntity.attrs[6];
				if (chainCount > 0) {
					chainStartTime = System.currentTimeMillis();
				}

				if (GameCanvas.briefingText != null) {
					GameCanvas.subState = 4;
				}
			}
		}
	}

	public static void update() {
		// While points are queued the camera follows them and normal play is suspended.
		if (pointIndex < pathCount) {
			GameCanvas.subState = 4;
			// This key skips the whole path and restores the camera saved in returnCameraX/Y.
			if (GameCanvas.consumeKey(262656, true)) {
				pointIndex = 0;
				pathCount = 0;
				GameCanvas.subState = 0;
				if (state != 3) {
					state = 0;
				}

				cameraX = returnCameraX;
				cameraY = returnCameraY;
				return;
			}

			int dx = pathX[pointIndex] - 43 - cameraX;
			int dy = pathY[pointIndex] - 32 - cameraY;
			// Each frame moves half the remaining distance per axis; for example dx 30 and dy 10
			// give steps of 15 and 5.
			int stepX = dx < 0 ? -dx : dx;
			int stepY = dy < 0 ? -dy : dy;
			if (stepX > 1) {
				stepX >>= 1;
			}

			if (stepY > 1) {
				stepY >>= 1;
			}

			// limit the step to 20 pixels while keeping the direction
			if (stepX >= stepY) {
				if (stepX > 20) {
					stepY = 20 * stepY / stepX;
					stepX = 20;
				}
			} else if (stepY > 20) {
				stepX = 20 * stepX / stepY;
				stepY = 20;
			}

			int moveX;
			if (dx < 0) {
				moveX = -stepX;
			} else {
				moveX = stepX;
			}

			int moveY;
			if (dy < 0) {
				moveY = -stepY;
			} else {
				moveY = stepY;
			}

			// On the last point the step is doubled and small steps are dropped so the camera
			// settles.
			if (pointIndex + 1 == pathCount) {
				moveX *= 2;
				moveY *= 2;
				if (moveX < 5 && moveX > -5) {
					moveX = 0;
				}

				if (moveY < 5 && moveY > -5) {
					moveY = 0;
				}
			}

			// Once arrived the camera waits 10 frames on the point before going to the next one.
			if (moveX == 0 && moveY == 0) {
				if (waitTimer < 0) {
					waitTimer = 10;
				}

				if (waitTimer >= 0) {
					if (waitTimer == 0) {
						pointIndex++;
						if (pointIndex >= pathCount) {
							pointIndex = 0;
							pathCount = 0;
							GameCanvas.subState = 0;
							if (state != 3) {
								state = 0;
							}
						}
					}

					waitTimer--;
				}
			} else {
				cameraX += moveX;
				cameraY += moveY;
			}
		} else {
			switch (state) {
				case 0:
					updateScroll();
					// Above 20 the count drops one per frame and targets are refreshed only every
					// fifth frame.
					if (targetCount > 20) {
						targetCount--;
						if (targetCount % 5 == 0) {
							selectTargets();
						}
					} else {
						selectTargets();
					}
					processUpdateQueue();
					checkProgress();
					break;
				case 1:
					if (GameCanvas.consumeKey(262656, true)) {
						state = 0;
						GameCanvas.subState = 0;
						// Flag 4096 on the objective moves straight on to the next one as soon as
						// the briefing is dismissed.
						if ((currentEntity.flags & 4096) != 0) {
							short next = currentEntity.attrs[5];
							currentEntity = entities[next];
							chainCount = currentEntity.attrs[6];
							if (chainCount > 0) {
								chainStartTime = System.currentTimeMillis();
							}
						}
					}

					updateScroll();
					break;
				case 2:
					GameCanvas.frameCounter = 0;
					GameCanvas.subState = 3;
					GameCanvas.pendingKind = 4;
					break;
				case 3:
					GameCanvas.frameCounter = 0;
					GameCanvas.subState = 3;
					GameCanvas.pendingKind = 5;
					break;
				default:
					break;
			}
		}
	}

	public static String currentLabel() {
		return currentEntity.attrs[3] < 0 ? null : currentEntity != null ? labels[currentEntity.attrs[3]] : null;
	}

	/**
	 * Rebuilds the hover choice each call: queueLen and the hover fields are reset, so nothing
	 * from an earlier frame carries over.
	 */
	public static void selectTargets() {
		queueLen = 0;
		Actor actor = entityHead;
		Player.hovered = null;
		Player.speedScale = 6;
		Player.attackType = 0;
		int priority = 0;

		while (actor != null) {
			if ((actor.flags & 8) != 0) {
				actor.advance();
			}

			// Only actors with flag 512 and without the removal bit 0x8000 can become hover
			// candidates.
			if ((actor.flags & 512) != 0 && (actor.flags & -32768) == 0) {
				switch (actor.kind) {
					case Actor.KIND_BOT: {
						// Dead bots are skipped, and so is everything once a priority 4
						// candidate exists.
						if (((Bot) actor).mode == Bot.dead || Player.attackType >= 4) {
							break;
						}

						Actor candidate;
						if (containsPoint(getBoundingBox(actor), Player.player.posX, Player.player.posY)) {
							candidate = actor;
							// Priority 0 when the lead unit can see neither the cursor nor the
							// bot; otherwise 4 in range, 3 when the cursor is more than 14 above
							// the bot, else 2.
							if (lineBlocked(Player.head.posX, Player.head.posY, Player.player.posX, Player.player.posY, 2)
									&& lineBlocked(Player.head.posX, Player.head.posY, actor.posX, actor.posY, 2)) {
								priority = 0;
							} else {
								int range;
								// The range is 18 when the lead unit lies on the side the bot
								// faces and 20 otherwise.
								if (isInDirection(actor.dir, Player.head.posX - actor.posX, Player.head.posY - actor.posY)) {
									range = 18;
								} else {
									range = 20;
								}

								if (actor.isNear(Player.head.posX, Player.head.posY, range)) {
									priority = 4;
								} else if (Player.player.posY < actor.posY - 14) {
									priority = 3;
								} else {
									priority = 2;
								}
							}
						} else if (Player.player.isNear(actor.posX, actor.posY - 9, 7)) {
							Player.speedScale = 3;
							candidate = actor;
							if (lineBlocked(Player.head.posX, Player.head.posY, Player.player.posX, Player.player.posY, 2)) {
								priority = 0;
							} else {
								priority = 1;
							}
						} else {
							candidate = null;
						}

						// With >= a later candidate of equal priority replaces an earlier one, so
						// list order breaks ties.
						if (candidate != null && priority >= Player.attackType) {
							Player.hovered = candidate;
							Player.attackType = (byte) priority;
						}
						break;
					}
					default:
						// Other types need one of the flag bits in 1040 and are taken only when no
						// hover is set yet.
						if (Player.hovered == null && (actor.flags & 1040) != 0 && containsPoint(actor.hitBox, Player.player.posX, Player.player.posY)) {
							Player.hovered = actor;
						}
						break;
				}
			}

			// actors flagged for removal are unlinked and destroyed
			if ((actor.flags & -32768) != 0) {
				Actor removed = actor;
				// The successor is read before destroy, because destroying may change the links.
				actor = removed.nextLink;
				// Actors with index -1 have no slot in entities and are only destroyed; others are
				// also cleared from their slot.
				if (removed.ownerId == -1) {
					removed.removeFromGrid();
					continue;
				}

				entities[removed.ownerId].removeFromGrid();
				entities[removed.ownerId] = null;
				continue;
			}

			actor = actor.nextLink;
		}

		// Only the players from the head up to the first dead one are updated.
		for (Player local = Player.head; local != null && local.isReady(); local = local.next) {
			local.advance();
		}

		if (pendingEntity != null) {
			notifyNeighbors(pendingEntity);
			pendingEntity = null;
		}
	}

	/**
	 * Applies the pending pan step, shake and direct offsets, then clamps the camera to
	 * 0..maxScroll and rebuilds viewport as left, top, right, bottom.
	 */
	public static void updateScroll() {
		if (panSteps >= 0) {
			scrollDeltaX += panStepX;
			scrollDeltaY += panStepY;
			panRemainX -= panStepX;
			panRemainY -= panStepY;
			panSteps--;
			// Division leaves a remainder, which becomes one extra step: 10 over 3 steps moves 3,
			// 3, 3 and then 1.
			if (panSteps == 0) {
				panStepX = panRemainX;
				panStepY = panRemainY;
			}
		}

		// camera shake: first half moves one way, second half back
		if (shakeTimer > 0) {
			// The timer starts at twice the duration, so the shake adds for duration frames and
			// subtracts for the same number, ending where it started.
			if (shakeTimer > shakeDuration) {
				scrollDeltaX += shakeAmount;
				scrollDeltaY += shakeAmount;
			} else {
				scrollDeltaX -= shakeAmount;
				scrollDeltaY -= shakeAmount;
			}

			shakeTimer--;
		}

		// A zero delta leaves the camera untouched, so no clamping happens then.
		if (scrollDeltaX != 0) {
			scrollDeltaX += cameraX;
			if (scrollDeltaX > maxScrollX) {
				scrollDeltaX = maxScrollX;
			} else if (scrollDeltaX < 0) {
				scrollDeltaX = 0;
			}

			cameraX = (short) scrollDeltaX;
			scrollDeltaX = 0;
		}

		if (scrollDeltaY != 0) {
			scrollDeltaY += cameraY;
			if (scrollDeltaY > maxScrollY) {
				scrollDeltaY = maxScrollY;
			} else if (scrollDeltaY < 0) {
				scrollDeltaY = 0;
			}

			cameraY = (short) scrollDeltaY;
			scrollDeltaY = 0;
		}

		viewport[0] = viewport[2] = cameraX;
		viewport[1] = viewport[3] = cameraY;
		viewport[2] += 87;
		viewport[3] += 65;
	}

	/**
	 * Mode 0 shifts the camera, mode 1 starts a shake with x as amount and y as duration, and mode
	 * 2 pans to center (x, y) over steps frames.
	 */
	public static void moveCamera(int x, int y, int steps, int mode) {
		switch (mode) {
			case 0:
				scrollDeltaX += x;
				scrollDeltaY += y;
				break;
			case 1:
				shakeAmount = (short) x;
				shakeDuration = (short) y;
				shakeTimer = (short) (shakeDuration << 1);
				break;
			case 2:
				// A step count of zero or less is ignored, which also avoids division by zero.
				if (steps > 0) {
					panRemainX = x - cameraX - 43;
					panRemainY = y - cameraY - 32;
					panSteps = steps;
					panStepX = panRemainX / panSteps;
					panStepY = panRemainY / panSteps;
				}
				break;
			default:
				break;
		}
	}

	public static void addQueuedPoint(short x, short y) {
		// Points beyond the tenth are dropped.
		if (queueLen < 10) {
			queueX[queueLen] = x;
			queueY[queueLen] = y;
			queueLen++;
		}
	}

	private static void processUpdateQueue() {
		if (updateQueueIndex < updateQueueLength) {
			computeRoutes(updateQueue[updateQueueIndex]);
			updateQueueIndex++;
		}
	}

	// breadth-first search from one area over the open links
	private static void computeRoutes(int area) {
		// The area's own row is reset; other rows are left as they were.
		for (byte i = 0; i < courseCells.length; i++) {
			visited[i] = false;
			nextLink[area][i] = -1;
			if (area == i) {
				distance[area][i] = 0;
			} else {
				distance[area][i] = 127;
			}
		}

		short head = 0;
		short tail = 0;
		visited[area] = true;
		queued[area] = true;

		// Seeds the search with direct neighbors over open links, each at distance 1 and reached
		// through that link.
		for (byte i = 0; i < linkCounts[area]; i++) {
			byte link = areaLinks[area][i];
			if (costAhead[link]) {
				byte neighbor;
				if (linkFrom[link] != area) {
					neighbor = linkFrom[link];
				} else {
					neighbor = linkTo[link];
				}

				searchQueue[tail++] = neighbor;
				visited[neighbor] = true;
				distance[area][neighbor] = 1;
				nextLink[area][neighbor] = link;
				// Direct neighbors not yet queued are appended so their own tables get computed in
				// later frames.
				if (!queued[neighbor]) {
					updateQueue[updateQueueLength++] = neighbor;
					queued[neighbor] = true;
				}
			}
		}

		while (head < tail) {
			byte current = searchQueue[head++];

			// Farther areas inherit the first link of the area they were reached from, so nextLink
			// always names a link leaving the start area.
			for (byte i = 0; i < linkCounts[current]; i++) {
				byte link = areaLinks[current][i];
				if (costAhead[link]) {
					byte neighbor;
					if (linkFrom[link] != current) {
						neighbor = linkFrom[link];
					} else {
						neighbor = linkTo[link];
					}

					if (!visited[neighbor]) {
						searchQueue[tail++] = neighbor;
						visited[neighbor] = true;
						distance[area][neighbor] = (byte) (distance[area][current] + 1);
						nextLink[area][neighbor] = nextLink[area][current];
					}
				}
			}
		}
	}

	/**
	 * Returns a direction 0 to 7 toward the target, or -1 when there is no route, the target is
	 * off-map, blocked or inside an obstacle, or no neighboring tile is free.
	 */
	public static byte findBestStep(Actor actor, int targetX, int targetY, int areaA, int areaB, boolean strict) {
		if (actor.terrainA < 0) {
			return -1;
		}

		short best = 127;
		short bestLink = -1;

		for (Actor obstacle = obstacleHead; obstacle != null; obstacle = obstacle.nextLink) {
			// Obstacles marked for removal are ignored; those with flag 4096 block only while flag
			// 16 is clear.
			if ((obstacle.flags & -32768) == 0) {
				if ((obstacle.flags & 4096) == 0) {
					if (containsPoint(obstacle.hitBox, targetX, targetY)) {
						return -1;
					}
				} else if ((obstacle.flags & 16) == 0 && containsPoint(obstacle.hitBox, targetX, targetY)) {
					return -1;
				}
			}
		}

		// Picks the fewest hops from either area the actor stands in to either target area; the
		// first found wins ties.
		if (actor.terrainA >= 0) {
			if (areaA >= 0) {
				short hops = (short) distance[actor.terrainA][areaA];
				if (hops < best) {
					best = hops;
					bestLink = (short) nextLink[actor.terrainA][areaA];
				}
			}

			if (areaB >= 0) {
				short hops = (short) distance[actor.terrainA][areaB];
				if (hops < best) {
					best = hops;
					bestLink = (short) nextLink[actor.terrainA][areaB];
				}
			}
		}

		if (actor.terrainB >= 0) {
			if (areaA >= 0) {
				short hops = (short) distance[actor.terrainB][areaA];
				if (hops < best) {
					best = hops;
					bestLink = (short) nextLink[actor.terrainB][areaA];
				}
			}

			if (areaB >= 0) {
				short hops = (short) distance[actor.terrainB][areaB];
				if (hops < best) {
					best = hops;
					bestLink = (short) nextLink[actor.terrainB][areaB];
				}
			}
		}

		if (best == 127) {
			return -1;
		}

		short startX = actor.posX;
		short startY = actor.posY;
		// target lies in another area: head for the connecting link first
		if (best > 0) {
			targetX = pointX[bestLink];
			targetY = pointY[bestLink];
		}

		int dx = targetX - startX;
		int dy = targetY - startY;
		byte direction = directionTo(dx, dy);
		short tileX = (short) (targetX >> tileShift);
		short tileY = (short) (targetY >> tileShift);
		if (tileX < 0) {
			return -1;
		}

		if (tileX > mapWidth - 1) {
			return -1;
		}

		if (tileY < 0) {
			return -1;
		}

		if (tileY > mapHeight - 1) {
			return -1;
		}

		short currentTileX = (short) (startX >> tileShift);
		short currentTileY = (short) (startY >> tileShift);
		// A target in the same tile is steered to directly, without any collision probe.
		if (tileX == currentTileX && tileY == currentTileY) {
			return direction;
		}

		if (tileCollision[terrainIndex][GameCanvas.mapTiles[tileY * mapWidth + tileX] & 0x3f] > 0) {
			return -1;
		}

		byte[] order;
		// Choosing the side the target leans toward decides which neighbor is tried first.
		if (isInDirection(direction + 2 & 7, dx, dy)) {
			order = cornerDirsA;
		} else {
			order = cornerDirsB;
		}

		// A moving actor that has not stayed still for 5 counts keeps its current facing.
		if (!actor.animDone) {
			if (actor.kind == Actor.KIND_PLAYER) {
				if (((Player) actor).sprite.frame < 5) {
					return ((Player) actor).sprite.dir;
				}
			} else if (actor.kind == Actor.KIND_BOT && actor.frame < 5) {
				return actor.dir;
			}
		}

		boolean firstBlocked = false;

		for (int i = 0; i < order.length; i++) {
			int dir = direction + order[i] & 7;
			short nextX = (short) (currentTileX + Actor.dirDeltaX[dir]);
			short nextY = (short) (currentTileY + Actor.dirDeltaY[dir]);
			if (i == 0) {
				firstBlocked = collisionAt(nextX, nextY, false) > 1;
				// A straight orthogonal step is taken when its tile is free; a diagonal goes on to
				// check a neighbor too.
				if ((direction & 1) == 0 && !firstBlocked) {
					return direction;
				}
			} else if (collisionAt(nextX, nextY, false) <= 1) {
				// For example with direction 1 and tiles 1 and 2 free it returns 1; with tile 1
				// blocked and tile 2 free it returns 2.
				if (i < 3) {
					if (firstBlocked) {
						return (byte) dir;
					}

					return direction;
				}

				return (byte) dir;
			}
		}

		return -1;
	}

	/**
	 * True when the vector has a positive component along the direction, such as direction 2 with
	 * dx 5; dx -3 gives false.
	 */
	public static boolean isInDirection(int direction, int dx, int dy) {
		int sum = 0;
		if (directionOffsets[direction][0] < 0) {
			sum -= dx;
		} else if (directionOffsets[direction][0] > 0) {
			sum += dx;
		}

		if (directionOffsets[direction][1] < 0) {
			sum -= dy;
		} else if (directionOffsets[direction][1] > 0) {
			sum += dy;
		}

		return sum > 0;
	}

	// maps a vector to one of eight directions, 0 = up, clockwise
	public static byte directionTo(int dx, int dy) {
		int direction;
		if (dx == 0) {
			if (dy > 0) {
				direction = 4;
			} else {
				direction = 0;
			}
		} else if (dy == 0) {
			if (dx > 0) {
				direction = 2;
			} else {
				direction = 6;
			}
		} else {
			// The slope is |dy| times 256 over |dx|; 106 and 618 are the tangents of 22.5 and 67.5
			// degrees times 256, splitting the eight sectors.
			int slope = ((dy > 0 ? dy : -dy) << 8) / (dx > 0 ? dx : -dx);
			if (slope < 106) {
				if (dx > 0) {
					direction = 2;
				} else {
					direction = 6;
				}
			} else if (slope < 618) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 3;
					} else {
						direction = 1;
					}
				} else if (dy < 0) {
					direction = 7;
				} else {
					direction = 5;
				}
			} else if (dy > 0) {
				direction = 4;
			} else {
				direction = 0;
			}
		}

		return (byte) direction;
	}

	/**
	 * Returns up to the first two areas containing the point in index order, -1 for none.
	 */
	public static byte[] findAreas(int x, int y) {
		int found = 0;
		resultPair[0] = -1;
		resultPair[1] = -1;

		for (byte i = 0; i < courseCells.length; i++) {
			if (containsPoint(courseCells[i], x, y)) {
				if (found == 0) {
					resultPair[0] = i;
					found = 1;
				} else if (found == 1) {
					resultPair[1] = i;
					break;
				}
			}
		}

		return resultPair;
	}

	public static byte[] updateAreas(int x, int y, int areaA, int areaB) {
		resultPair[0] = (byte) areaA;
		resultPair[1] = (byte) areaB;
		// With two areas the one that no longer holds the point is dropped and the other is kept
		// first.
		if (areaB >= 0) {
			if (!containsPoint(courseCells[areaB], x, y)) {
				resultPair[1] = -1;
			} else if (!containsPoint(courseCells[areaA], x, y)) {
				resultPair[0] = (byte) areaB;
				resultPair[1] = -1;
			}
		} else if (areaA >= 0) {
			// With one area only linked neighbors are checked, either as a second area or as the
			// replacement when the old area no longer holds the point.
			for (short i = 0; i < linkCounts[areaA]; i++) {
				byte neighbor;
				if (areaA != linkFrom[areaLinks[areaA][i]]) {
					neighbor = linkFrom[areaLinks[areaA][i]];
				} else {
					neighbor = linkTo[areaLinks[areaA][i]];
				}

				if (containsPoint(courseCells[neighbor], x, y)) {
					if (containsPoint(courseCells[areaA], x, y)) {
						resultPair[1] = (byte) neighbor;
						break;
					}

					resultPair[0] = (byte) neighbor;
					break;
				}
			}
		} else {
			findAreas(x, y);
		}

		return resultPair;
	}

	/**
	 * Flag 32 means bounds are relative to the actor, so a new absolute box is built; otherwise
	 * the actor's own array is returned and must not be changed.
	 */
	public static short[] getBoundingBox(Actor actor) {
		if ((actor.flags & 32) != 0) {
			short[] box = new short[4];
			System.arraycopy(actor.hitBox, 0, box, 0, 4);
			box[0] += actor.posX;
			box[2] += actor.posX;
			box[1] += actor.posY;
			box[3] += actor.posY;
			return box;
		}

		return actor.hitBox;
	}

	/**
	 * Box is left, top, right, bottom with edges inclusive.
	 */
	public static boolean containsPoint(short[] box, int x, int y) {
		if (x < box[0]) {
			return false;
		} else if (x > box[2]) {
			return false;
		} else if (y < box[1]) {
			return false;
		} else if (y > box[3]) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Tests against the GameCanvas camera, not this class's cameraX/Y.
	 */
	public static boolean overlapsView(short[] box) {
		if (box[0] > GameCanvas.cameraX + 87) {
			return false;
		} else if (box[2] < GameCanvas.cameraX) {
			return false;
		} else if (box[1] > GameCanvas.cameraY + 65) {
			return false;
		} else if (box[3] < GameCanvas.cameraY) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isInView(int x, int y) {
		if (x < cameraX) {
			return false;
		} else if (x > cameraX + 87) {
			return false;
		} else if (y < cameraY) {
			return false;
		} else if (y > cameraY + 65) {
			return false;
		} else {
			return true;
		}
	}

	// samples the line in 12-bit fixed point, two samples per tile
	public static boolean lineBlocked(int x1, int y1, int x2, int y2, int threshold) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Two samples per tile crossed plus one; with tileShift 4, dx 40 and dy 10 give 5 steps of
		// 8 by 2 pixels.
		int steps = Math.max(Math.abs(dx) >> tileShift, Math.abs(dy) >> tileShift) << 1;
		steps++;
		int startX = x1 << 12;
		int startY = y1 << 12;
		int stepX = (dx << 12) / steps;
		int stepY = (dy << 12) / steps;
		int sampleX = startX + stepX;
		int sampleY = startY + stepY;

		// The loop adds a step before each check, so samples from the second step through the end
		// point are tested, not the start or the first step.
		for (int i = 0; i < steps - 1; i++) {
			sampleX += stepX;
			sampleY += stepY;
			if (collisionAt(sampleX >> 12, sampleY >> 12, true) > threshold) {
				return true;
			}
		}

		return false;
	}

	public static int tileIndex(int x, int y) {
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? y * mapWidth + x : -1;
	}

	public static byte collisionAt(int x, int y, boolean inPixels) {
		if (inPixels) {
			x >>= tileShift;
			y >>= tileShift;
		}

		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return tileCollision[terrainIndex][GameCanvas.mapTiles[y * mapWidth + x] & 0x3f];
		}

		// Positions outside the map count as 4, above the thresholds of 1 and 2 used here.
		return 4;
	}

	/**
	 * Each tile in the inclusive rectangle takes the value of its neighbor below (0), left (2),
	 * above (4) or right (6) and is redrawn; rows run top to bottom, left to right.
	 */
	public static void copyTiles(int left, int top, int right, int bottom, int direction) {
		int rowStart = tileIndex(left, top);
		int startX = left;
		int source = 0;

		for (; top <= bottom; top++) {
			int index = rowStart;

			for (int x = startX; x <= right; x++) {
				switch (direction) {
					case 0:
						source = index + mapWidth;
						break;
					case 2:
						source = index - 1;
						break;
					case 4:
						source = index - mapWidth;
						break;
					case 6:
						source = index + 1;
						break;
					default:
						break;
				}

				GameCanvas.mapTiles[index] = GameCanvas.mapTiles[source];
				GameCanvas.drawTile(x, top, GameCanvas.mapTiles[index]);
				index++;
			}

			rowStart += mapWidth;
		}
	}

	/**
	 * Opens or closes every link whose point lies in the box, as a door does, and queues the
	 * routes of every area to be computed again.
	 */
	public static void openLinks(short[] box, boolean open) {
		for (int i = 0; i < pointX.length; i++) {
			if (containsPoint(box, pointX[i], pointY[i])) {
				costAhead[i] = open;
			}
		}
		updateQueueIndex = 0;
	}

	public static void addTouchPoint(int x, int y) {
		if (pathCount < 10) {
			// Clamps the point so that centering on it keeps the camera between 0 and spawnX or
			// spawnY.
			if (x < 43) {
				x = 43;
			} else if (x >= spawnX + 43) {
				x = spawnX + 43 - 1;
			}

			pathX[pathCount] = x;
			if (y < 32) {
				y = 32;
			} else if (y >= spawnY + 32) {
				y = spawnY + 32 - 1;
			}

			pathY[pathCount] = y;
			pathCount++;
		}
	}

	public static void notifyNeighbors(Actor source) {
		short radius = source.attrs[3];
		short kind = source.attrs[2];
		short posX = source.posX;
		short posY = source.posY;
		short event;
		// Event 1024 when data[1] is 3, otherwise the kind from data[2] with bit 2048.
		if (source.attrs[1] == 3) {
			event = 1024;
		} else {
			event = (short) (kind | 2048);
		}

		Actor actor = entityHead;
		GameCanvas.playSound(5, 1);

		for (; actor != null; actor = actor.nextLink) {
			// Only bots, hostages and bombs are notified, and never the kind in the source's data[6].
			if (source.attrs[6] != actor.kind && (actor.kind == Actor.KIND_HOSTAGE || actor.kind == Actor.KIND_BOT || actor.kind == Actor.KIND_BOMB)) {
				int dx = actor.posX - posX;
				int absX = dx < 0 ? -dx : dx;
				int dy = actor.posY - posY;
				// Targets below the source count as 14 pixels closer.
				if (dy > 0) {
					dy -= 14;
				}

				int absY = dy < 0 ? -dy : dy;
				int min = absX > absY ? absY : absX;
				// approximate distance without a square root
				int dist = absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
				if (dist < radius && !lineBlocked(posX, posY, actor.posX, actor.posY, 2)) {
					actor.applyDamage(source, event);
				}

				// Bots within 70 get event 6 whatever the radius or line of sight.
				if (dist < 70 && actor.kind == Actor.KIND_BOT) {
					((Bot) actor).onEvent(6, actor.ownerId, actor.ownerId);
				}
			}
		}

		// Players are considered only when data[6] is not 0.
		if (source.attrs[6] != 0) {
			for (Player player = Player.head; player != null && player.isReady(); player = player.next) {
				int dx = player.posX - posX;
				int absX = dx < 0 ? -dx : dx;
				int dy = player.posY - posY;
				if (dy > 0) {
					dy -= 14;
				}

				int absY = dy < 0 ? -dy : dy;
				int min = absX > absY ? absY : absX;
				if (absX + absY - (min >> 1) - (min >> 2) + (min >> 4) < radius && !lineBlocked(posX, posY, player.posX, player.posY, 2)) {
					player.applyDamage(source, event);
				}
			}
		}
	}

	/**
	 * Clears the level data and links so nothing keeps them reachable; start cannot run again
	 * until they are loaded.
	 */
	public static void release() {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null) {
				entities[i] = null;
			}

			GameCanvas.entityData[i] = null;
		}

		GameCanvas.scriptBytes = null;
		GameCanvas.entityData = null;
		entities = null;
		pendingEntity = null;
		labels = null;
		courseCells = null;
		linkCounts = null;
		areaLinks = null;
		costAhead = null;
		pointX = null;
		pointY = null;
		linkFrom = null;
		linkTo = null;
		linkData = null;
		obstacleHead = null;
		entityHead = null;
		Player.player.prevLink = null;
		Player.player.nextLink = null;
		currentEntity = null;
		nextLink = null;
		distance = null;
		updateQueue = null;
		queued = null;
		visited = null;
		searchQueue = null;
		pointIndex = 0;
		pathCount = 0;
		queueLen = 0;
		Player.cursorEffect = null;
		Player.head = null;
		Player.lockedTarget = null;
		Player.hovered = null;
		Player.lockedTarget = null;
		Bot.activeBots.removeAllElements();
		Bot.activeBots.trimToSize();
		GameCanvas.mapBuffer = null;
		GameCanvas.mapGraphics = null;
	}

	/**
	 * Example: 120 seconds, killCounts 2, 1, 0, three units, bonus total 5 and currentScore[0] 1
	 * give -120 + 250 + 3000 + 50 + 1000 = 4180.
	 */
	public static void computeScore() {
		totalScore = 0;

		for (Player player = Player.head; player != null; player = player.next) {
			totalScore += player.health;
		}

		currentScore[2] = (short) -elapsedSecond;
		currentScore[2] += killCounts[0] * 100 + killCounts[1] * 50 + killCounts[2] * 100;
		currentScore[2] += Player.unitCount * 1000 + totalScore * 10;
		currentScore[2] += currentScore[0] * 1000;
		if (currentScore[2] < 0) {
			currentScore[2] = 0;
		}
	}

	public static void setStatusFlag(int bit) {
		// Passing 7 overwrites the whole mask with the value 7, so afterward bits 0 to 2 read as
		// set and all others clear.
		if (bit == 7) {
			statusFlags = bit;
		} else {
			statusFlags |= 1 << bit;
		}
	}

	public static boolean hasStatusFlag(int bit) {
		return (statusFlags & 1 << bit) != 0;
	}
}
