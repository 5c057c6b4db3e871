package ji.v1event;

public interface ProgressEventListener extends java.util.EventListener {

    void progressUpdate(ProgressUpdateEvent event);

    /** Progress of sub-stage subStageNumber of subStages, spread between progressStart and progressLimit. */
    void stageProgress(String stageName, int subStageNumber, int subStages, int progressStart, int progressLimit);
}
