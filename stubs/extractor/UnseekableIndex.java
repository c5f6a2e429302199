// Stand-in for media3's internal unseekable seek map (PayloadTask case 8); nothing in this app creates it.
package extractor;

public final class UnseekableIndex implements SeekIndex {
    public final long durationUs;

    public UnseekableIndex(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public long durationUs() {
        return durationUs;
    }
}
