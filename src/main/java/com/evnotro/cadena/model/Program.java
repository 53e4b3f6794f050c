/*
 * Data bean for a radio program, with schedule text in hours, a derived header, a taxonomy and a
 * streaming entry. validate requires a taxonomy with non-empty uid and name, and replaces null
 * image, title, titleNormalized, hours and host with "". validateStreaming runs the same check on
 * streaming without filling defaults. parseHeader derives header from hours and needs hours
 * non-null, which validate ensures. compareTo orders by header, so every program needs a header
 * before sorting.
 */
package com.evnotro.cadena.model;

@SuppressWarnings("unused")
public class Program implements Comparable<Program> {

    String image;
    String title;
    String titleNormalized;
    String header;
    Taxonomy taxonomy;
    Streaming streaming;
    String hours;
    String host;
    /**
     * Boxed flags stay null unless set.
     */
    Boolean isDefault;
    Boolean migrated;
    Boolean redirectPending;
    Boolean redirectError;
    int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleNormalized() {
        return titleNormalized;
    }

    public void setTitleNormalized(String titleNormalized) {
        this.titleNormalized = titleNormalized;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public Boolean getMigrated() {
        return migrated;
    }

    public void setMigrated(Boolean migrated) {
        this.migrated = migrated;
    }

    public Boolean getRedirectPending() {
        return redirectPending;
    }

    public void setRedirectPending(Boolean redirectPending) {
        this.redirectPending = redirectPending;
    }

    public Boolean getRedirectError() {
        return redirectError;
    }

    public void setRedirectError(Boolean redirectError) {
        this.redirectError = redirectError;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Taxonomy getTaxonomy() {
        return taxonomy;
    }

    public void setTaxonomy(Taxonomy taxonomy) {
        this.taxonomy = taxonomy;
    }

    public Streaming getStreaming() {
        return streaming;
    }

    public void setStreaming(Streaming streaming) {
        this.streaming = streaming;
    }

    @Override
    public String toString() {
        return "Program{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", titleNormalized='" + titleNormalized + '\'' +
                ", image='" + image + '\'' +
                ", isDefault=" + isDefault +
                ", migrated=" + migrated +
                ", redirectPending=" + redirectPending +
                ", redirectError=" + redirectError +
                ", hours='" + hours + '\'' +
                ", host='" + host + '\'' +
                ", header='" + header + '\'' +
                ", taxonomy=" + taxonomy +
                '}';
    }

    @SuppressWarnings("RedundantIfStatement")
    public static boolean validate(Program program) {
        boolean valid;

        Taxonomy taxonomy = program.getTaxonomy();

        // This runs before the taxonomy check, so null strings become "" even when the program is
        // rejected.
        setNullStringsToEmpty(program);

        if (taxonomy != null) {
            boolean hasValidUid = taxonomy.getUid() != null && !taxonomy.getUid().isEmpty();
            boolean hasValidName = taxonomy.getName() != null && !taxonomy.getName().isEmpty();
            if (hasValidUid && hasValidName) {
                valid = true;
            } else {
                valid = false;
            }
        } else {
            return false;
        }

        return valid;
    }

    @SuppressWarnings("RedundantIfStatement")
    public static boolean validateStreaming(Program program) {
        boolean valid;

        Streaming streaming = program.getStreaming();

        if (streaming != null) {
            boolean hasValidUid = streaming.getUid() != null && !streaming.getUid().isEmpty();
            boolean hasValidName = streaming.getName() != null && !streaming.getName().isEmpty();
            if (hasValidUid && hasValidName) {
                valid = true;
            } else {
                valid = false;
            }
        } else {
            return false;
        }

        return valid;
    }

    /**
     * header is not defaulted here, so compareTo still needs parseHeader or setHeader.
     */
    private static void setNullStringsToEmpty(Program program) {
        if (program.getImage() == null) {
            program.setImage("");
        }
        if (program.getTitle() == null) {
            program.setTitle("");
        }
        if (program.getTitleNormalized() == null) {
            program.setTitleNormalized("");
        }
        if (program.getHours() == null) {
            program.setHours("");
        }
        if (program.getHost() == null) {
            program.setHost("");
        }
    }

    /**
     * Upper-cases hours with the default locale and checks the rules in order: both LUNES and
     * DOMINGO give "LUNES A DOMINGOS", then any weekend day gives "SÁBADO Y DOMINGO", then any
     * weekday gives "LUNES A VIERNES", else "". For example, "Lunes a viernes 8:00" gives "LUNES A
     * VIERNES", and "Sábados" gives "SÁBADO Y DOMINGO". The two weekday groups check the accented
     * and plain spellings of MIÉRCOLES.
     */
    public static void parseHeader(Program program) {
        String hours = program.getHours().toUpperCase();
        boolean hasMonday = hours.contains("LUNES");
        boolean hasSunday = hours.contains("DOMINGO");
        boolean hasWeekend = hours.contains("SÁBADO") || hours.contains("SABADO") ||
                hours.contains("DOMINGO") || hours.contains("DOMINGOS");
        boolean hasWeekSplitOne = hours.contains("LUNES") || hours.contains("MARTES") ||
                hours.contains("MIÉRCOLES");
        boolean hasWeekSplitTwo = hours.contains("MIERCOLES") || hours.contains("JUEVES") ||
                hours.contains("VIERNES") ;

        if (hasMonday && hasSunday) {
            program.setHeader("LUNES A DOMINGOS");
        } else if (hasWeekend) {
            program.setHeader("SÁBADO Y DOMINGO");
        } else if (hasWeekSplitOne || hasWeekSplitTwo) {
            program.setHeader("LUNES A VIERNES");
        } else {
            program.setHeader("");
        }
    }

    @Override
    public int compareTo(Program another) {
        // String.compareTo sorts "" first, then "LUNES A DOMINGOS", "LUNES A VIERNES", "SÁBADO Y
        // DOMINGO"; a null header on either side throws.
        return this.getHeader().compareTo(another.getHeader());
    }
}
