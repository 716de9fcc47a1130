// Stand-in for the HR base platform's history model response (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private T data;

    public HisResponse() {
    }

    public HisResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
