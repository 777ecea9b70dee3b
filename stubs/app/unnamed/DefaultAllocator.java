package unnamed;

/**
 * Stand-in for ExoPlayer v1's DefaultAllocator: gives the size of the chunks the sample source
 * reads the stream in.
 */
public class DefaultAllocator {

    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
