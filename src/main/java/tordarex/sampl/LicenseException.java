/*
 * An unchecked license failure that can carry a directory, which getMessage puts in front when it
 * is non-empty. For example, location "lic" and message "Invalid license" give "Using license in:
 * lic, Invalid license".
 */
package tordarex.sampl;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String location;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String location, String message) {
        super(message);
        this.location = location;
    }

    public LicenseException(Exception e) {
        super(e);
    }

    @Override
    public String getMessage() {
        if (location != null && location.length() > 0) {
            return "Using license in: " + location + ", " + super.getMessage();
        } else {
            return super.getMessage();
        }
    }
}
