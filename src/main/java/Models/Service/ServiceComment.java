package Models.Service;

/**
 * One preset comment of a service, read by Gson from "service_comments".
 */
public class ServiceComment {
    private String text;

    public ServiceComment() {
    }

    public ServiceComment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
