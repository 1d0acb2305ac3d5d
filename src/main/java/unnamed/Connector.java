package unnamed;

/**
 * A connection point of a block on the board: the board index it sits at
 * and the side it faces. Two connectors link when they face each other
 * from neighbouring positions (two apart horizontally, sixteen apart
 * vertically).
 *
 */
public final class Connector {

    public int index;
    public int direction;
    public boolean active;

    public Connector(int index, int direction, int patternId) {
        this.index = index;
        this.direction = direction;
        // Connectors start active. Only deactivate clears the flag, and connectsTo does not read
        // it.
        active = true;
    }

    /**
     * Direction codes are 0 left, 1 right, 2 top and 3 bottom. Only opposite faces match, and the
     * relation is symmetric. A right-facing connector at index 20 links to a left-facing one at
     * 22, and a bottom-facing one at 20 links to a top-facing one at 36.
     */
    public final boolean connectsTo(Connector other) {
        switch (direction) {
            case 0: // Left
                if (other.direction == 1
                        && other.index == index - 2) {
                    return true;
                }
                break;

            case 1: // Right
                if (other.direction == 0
                        && other.index == index + 2) {
                    return true;
                }
                break;

            case 2: // Top
                if (other.direction == 3
                        && other.index == index - 16) {
                    return true;
                }
                break;

            case 3: // Bottom
                if (other.direction == 2
                        && other.index == index + 16) {
                    return true;
                }
                break;
        }
        return false;
    }

    public final void deactivate() {
        active = false;
    }
}
