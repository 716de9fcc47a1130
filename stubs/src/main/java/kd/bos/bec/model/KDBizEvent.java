// Stand-in for the host platform's business event (kd.bos), written for this build.
package kd.bos.bec.model;

/** A business event with its variables as a JSON text. */
public class KDBizEvent {
    private final String eventNumber;
    private final String variables;

    public KDBizEvent(String eventNumber, String variables) {
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return eventNumber + variables;
    }
}
