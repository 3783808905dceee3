package imagemed.dicom;

/**
 * A DICOM data element tag: (group, element).
 */
public class DicomTag {
    public final int group;
    public final int element;

    public DicomTag(int group, int element) {
        this.group = group;
        this.element = element;
    }
}
