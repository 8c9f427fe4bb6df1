/*
 * Holds one tracked activity in plain fields that only the constructor sets. Gson reads and writes
 * these fields by their names. Renaming a field therefore changes the stored JSON key, such as id
 * or steps, which PersistentDataStoreTest and SensorListenerServiceTest look for.
 */
package com.quavafen;

import java.util.Date;

/**
 * A tracked activity as the app stores it (Gson-serialised in PersistentDataStore).
 */
public class MoveEffectActivity {
    /**
     * Test data uses ids such as stepCounter1000_2000 for a chunk that starts at 1000 ms and ends
     * at 2000 ms.
     */
    private String id;
    private Date startDate;
    private Date endDate;
    private String activityType;
    /**
     * The boxed numbers may be null; step chunks in the tests pass null for distance, calories and
     * duration.
     */
    private Double distance;
    private Double calories;
    private Integer duration;
    private Integer steps;
    private String description;
    private boolean automaticallyTracked;

    public MoveEffectActivity(String id, Date startDate, Date endDate, String activityType, Double distance,
                              Double calories, Integer duration, Integer steps, String description,
                              boolean automaticallyTracked) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.activityType = activityType;
        this.distance = distance;
        this.calories = calories;
        this.duration = duration;
        this.steps = steps;
        this.description = description;
        this.automaticallyTracked = automaticallyTracked;
    }
}
