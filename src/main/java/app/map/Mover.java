package app.map;

/**
 * A car. The held keys of a tick (turnLeft, turnRight, accelerate, brake) are taken by the next
 * move. Speeds are 16.16 pixels a second; SaveData.settings[speedIndex] holds the car's top
 * speed, acceleration, turning, braking and grip (of 256).
 */
public class Mover extends Actor {
	// cosines of the 16 facings, times 256
	static final int[] COS = {256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237};

	public int velX;
	public int velY;
	public int speed;
	public int speedIndex;
	// 0 is the player
	public int playerId;
	public int offsetX = 8 << 16;
	public int offsetY = 8 << 16;
	public int radius = 6 << 16;
	public int sprite;
	public int frame;
	public int carIndex;
	public int nextCheckpoint;
	public int pauseTicks;
	public boolean visible;
	// facing in 8.8 fixed point
	private int direction;
	private int steer;
	private int throttle;

	public final void turnLeft() {
		steer = 1;
	}

	public final void turnRight() {
		steer = -1;
	}

	public final void accelerate() {
		throttle = 1;
	}

	public final void brake() {
		throttle = -1;
	}

	public final void setFacing(int facing) {
		this.facing = facing;
		direction = facing << 8;
	}

	/** Moves dt ms over the board; a tile that is not road stops the car. */
	public final void move(Board board, int dt) {
		int[] car = SaveData.settings[speedIndex];
		if (steer != 0 && speed != 0) {
			direction += (speed > 0 ? steer : -steer) * car[2] * dt >> 6;
			facing = direction >> 8 & 15;
		}

		if (throttle > 0) {
			speed = Math.min(speed + (car[1] * dt >> 6), car[0]);
		} else if (throttle < 0) {
			speed = Math.max(speed - (car[3] * dt << 8), -car[0] / 4);
		} else {
			speed -= speed * dt >> 10;
			if (Math.abs(speed) < 0x10000) {
				speed = 0;
			}
		}

		steer = 0;
		throttle = 0;
		velX += ((speed >> 8) * COS[facing] - velX >> 8) * car[4];
		velY += (-(speed >> 8) * COS[(facing + 12) & 15] - velY >> 8) * car[4];
		int x = posX + velX / 1000 * dt;
		int y = posY + velY / 1000 * dt;
		if (Board.isDrivable(board.tileAt(x >> 20, y >> 20))) {
			posX = x;
			posY = y;
		} else {
			speed = 0;
			velX = 0;
			velY = 0;
		}

		sprite = facing;
	}
}
