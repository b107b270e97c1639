package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Questions and answers (posts: one id space and the one store of them), votes, comments, reports,
 * tags, topics and their follows, the feed of questions and lectures, the discussion of a course or
 * lecture, global search, the daily digest, profiles, karma, profile photos and followers.
 */
final class QuestionsApi {

    private static final int PAGE = 10;
    /** Feed ids of questions: the id in octal followed by 8176, as the app builds them. */
    private static final String QUESTION_FEED_SUFFIX = "8176";
    private static final String DEFAULT_PIC = "/download1/images/users/default.png";

    private final Data data;

    QuestionsApi(StubServer server) {
        data = server.data();
        server.on("get_Question_thread", StubServer.POST, this::ask);
        server.on("/api/questions/%d", StubServer.GET, this::thread);
        server.on("post_answer", StubServer.POST, this::answer);
        server.on("edit_question_tags_url", StubServer.POST, this::tags);
        server.on("get_post", StubServer.GET, this::post);
        server.on("vote", StubServer.POST, this::vote);
        server.on("post_comment", StubServer.POST, this::comment);
        server.on("delete_comment", StubServer.POST, this::deleteComment);
        server.on("report_abuse_url", StubServer.POST, this::report);
        server.on("get_feed", StubServer.GET, call -> feed(call, null));
        server.on("get_feed_time_limit", StubServer.GET, call -> feed(call, call.arg(1)));
        server.on("/api/feed/click/%s", StubServer.POST, this::feedClick);
        server.on("get_subject_discussion", StubServer.GET, this::discussion);
        server.on("get_topics", StubServer.GET, this::myTopics);
        server.on("get_trending_topics", StubServer.GET, this::trendingTopics);
        server.on("search_topics", StubServer.GET, this::searchTopics);
        server.on("follow_topic", StubServer.POST, this::followTopic);
        server.on("get_topic_info", StubServer.GET, this::topicInfo);
        server.on("get_topic_id", StubServer.GET, this::topicQuestions);
        server.on("global_search", StubServer.GET, this::search);
        server.on("/api/globalsearch/clicked", StubServer.POST, this::searchClicked);
        server.on("/api/user/digest/daily", StubServer.GET, this::digest);
        server.on("get_other_profile", StubServer.GET, this::profile);
        server.on("get_user_posts", StubServer.GET, this::userPosts);
        server.on("/api/user/karma", StubServer.GET, this::karma);
        server.on("upload_profilepic", StubServer.POST, this::uploadPic);
        server.on("delete_profilepic", StubServer.POST, this::deletePic);
        server.on("get_user_followers", StubServer.GET, call -> follows(call, "followsUserId", "userId"));
        server.on("get_following", StubServer.GET, call -> follows(call, "userId", "followsUserId"));
    }

    // ---- posts

    /** A question from JSON (the app's askQuestion) or a form (a lecture's question). */
    private Reply ask(Call call) {
        Data.User user = call.user();
        String title = field(call, "title", null);
        if (title == null || title.trim().isEmpty()) {
            throw new StubServer.Failure(400, "A question needs a title");
        }
        JsonObject q = new JsonObject();
        q.addProperty("postId", data.nextId("posts", "postId"));
        q.addProperty("type", "question");
        q.addProperty("title", title);
        q.addProperty("body", field(call, "body", ""));
        q.addProperty("anonymous", Integer.parseInt(field(call, "anonymous", "0")));
        q.addProperty("private", Integer.parseInt(field(call, "private", "0")));
        q.addProperty("relatedEntityType", field(call, "relatedEntityType", ""));
        q.addProperty("relatedEntityId", Long.parseLong(field(call, "relatedEntityId", "0")));
        q.addProperty("createdBy", user.userId);
        q.addProperty("createdTime", now());
        q.addProperty("views", 0);
        q.add("topics", new JsonArray());
        data.table("posts").add(q);
        JsonObject out = new JsonObject();
        out.addProperty("id", q.get("postId").getAsInt());
        return Reply.json(out);
    }

    private Reply answer(Call call) {
        Data.User user = call.user();
        JsonObject question = question(call.intArg(1));
        String body = call.form("body");
        if (body == null || body.trim().isEmpty()) {
            throw new StubServer.Failure(400, "An answer needs a text");
        }
        JsonObject a = new JsonObject();
        a.addProperty("postId", data.nextId("posts", "postId"));
        a.addProperty("type", "answer");
        a.addProperty("questionId", question.get("postId").getAsInt());
        a.addProperty("body", body);
        a.addProperty("anonymous", "1".equals(call.form("anonymous")) ? 1 : 0);
        a.addProperty("createdBy", user.userId);
        a.addProperty("createdTime", now());
        data.table("posts").add(a);
        JsonObject out = new JsonObject();
        out.addProperty("id", a.get("postId").getAsInt());
        return Reply.json(out);
    }

    /** The question's topics become the given list; topicId 0 names a topic, made if new. */
    private Reply tags(Call call) {
        call.user();
        JsonObject question = question(call.intArg(1));
        JsonArray ids = new JsonArray();
        for (JsonElement element : call.json().getAsJsonObject().getAsJsonArray("topics")) {
            JsonObject given = element.getAsJsonObject();
            int topicId = given.get("topicId").getAsInt();
            JsonObject topic = topicId > 0 ? data.row("topics", "topicId", topicId) : topicNamed(given.get("topic").getAsString());
            if (topic == null) {
                topic = new JsonObject();
                topic.addProperty("topicId", data.nextId("topics", "topicId"));
                topic.addProperty("topic", given.get("topic").getAsString().toLowerCase(Locale.ROOT));
                data.table("topics").add(topic);
            }
            ids.add(topic.get("topicId").getAsInt());
        }
        question.add("topics", ids);
        JsonObject out = new JsonObject();
        out.add("topics", topicList(ids, null));
        return Reply.json(out);
    }

    /** Every answer on one call, or a page of them with ?pageNo= (from 0). */
    private Reply thread(Call call) {
        Data.User user = call.user();
        JsonObject question = question(call.intArg(1));
        List<JsonObject> answers = answers(question.get("postId").getAsInt());
        String pageNo = call.query("pageNo");
        int from = pageNo == null ? 0 : Integer.parseInt(pageNo) * PAGE;
        int to = pageNo == null ? answers.size() : Math.min(answers.size(), from + PAGE);
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) {
            page.add(answerJson(answers.get(i), user, false));
        }
        if (from == 0) {
            question.addProperty("views", question.get("views").getAsInt() + 1);
        }
        JsonObject out = new JsonObject();
        out.add("question", questionJson(question, user));
        out.add("answers", page);
        return Reply.json(out);
    }

    private Reply post(Call call) {
        Data.User user = call.user();
        JsonObject post = live(call.intArg(1));
        return Reply.json("question".equals(post.get("type").getAsString())
                ? questionJson(post, user) : answerJson(post, user, false));
    }

    /** The user's vote on a post becomes the given one (0 withdraws it). */
    private Reply vote(Call call) {
        Data.User user = call.user();
        int postId = live(call.intArg(1)).get("postId").getAsInt();
        int vote = Integer.signum(call.json().getAsJsonObject().get("vote").getAsInt());
        JsonArray votes = data.table("votes");
        for (int i = votes.size() - 1; i >= 0; i--) {
            JsonObject row = votes.get(i).getAsJsonObject();
            if (row.get("postId").getAsInt() == postId && row.get("userId").getAsInt() == user.userId) {
                votes.remove(i);
            }
        }
        if (vote != 0) {
            JsonObject row = new JsonObject();
            row.addProperty("postId", postId);
            row.addProperty("userId", user.userId);
            row.addProperty("vote", vote);
            votes.add(row);
        }
        JsonObject out = new JsonObject();
        out.addProperty("upvotes", count(postId, 1));
        out.addProperty("downvotes", count(postId, -1));
        out.addProperty("userVote", vote);
        return Reply.json(out);
    }

    /** The new comment; the Location header is the post's address, where it now shows. */
    private Reply comment(Call call) {
        Data.User user = call.user();
        int postId = live(call.intArg(1)).get("postId").getAsInt();
        String text = call.form("comment");
        if (text == null || text.trim().isEmpty()) {
            throw new StubServer.Failure(400, "A comment needs a text");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("commentId", data.nextId("comments", "commentId"));
        comment.addProperty("postId", postId);
        comment.addProperty("comment", text);
        comment.addProperty("createdBy", user.userId);
        comment.addProperty("createdTime", now());
        data.table("comments").add(comment);
        JsonObject out = new JsonObject();
        out.addProperty("id", comment.get("commentId").getAsInt());
        return Reply.json(201, out).header("Location", "http://" + call.header("Host") + "/api/posts/" + postId);
    }

    private Reply deleteComment(Call call) {
        Data.User user = call.user();
        JsonObject comment = data.row("comments", "commentId", call.intArg(1));
        if (comment == null) {
            throw new StubServer.Failure(404, "No such comment");
        }
        if (comment.get("createdBy").getAsInt() != user.userId) {
            throw new StubServer.Failure(403, "Only its author can delete a comment");
        }
        data.table("comments").remove(comment);
        return Reply.json(new JsonObject());
    }

    /** A reported post is taken down at once. */
    private Reply report(Call call) {
        Data.User user = call.user();
        JsonObject post = live(call.intArg(1));
        post.addProperty("reportedBy", user.userId);
        return Reply.json(new JsonObject());
    }

    // ---- feed and topics

    /** The questions the user may see and the lectures of the user's courses, newest first, PAGE at a time. */
    private Reply feed(Call call, String tracker) {
        Data.User user = call.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject q : questions()) {
            if (visible(user.userId, q)) {
                rows.add(q);
            }
        }
        for (JsonElement row : data.table("lectures")) {
            if (subscribed(user.userId, row.getAsJsonObject().get("subjectId").getAsInt())) {
                rows.add(row.getAsJsonObject());
            }
        }
        return Reply.json(paged(rows, tracker, user, true));
    }

    /** A feed card was opened: a lecture counts one more view (a question counts it as its thread opens). */
    private Reply feedClick(Call call) {
        call.user();
        String feedId = call.arg(1);
        JsonObject lecture = feedId.matches("v\\d+") ? data.row("lectures", "videoId", Long.parseLong(feedId.substring(1))) : null;
        if (lecture != null) {
            lecture.addProperty("views", lecture.get("views").getAsInt() + 1);
        } else if (feedId.matches("[0-7]+" + QUESTION_FEED_SUFFIX)) {
            question(Integer.parseInt(feedId.substring(0, feedId.length() - QUESTION_FEED_SUFFIX.length()), 8));
        } else {
            throw new StubServer.Failure(404, "No such feed item");
        }
        return Reply.json(new JsonObject());
    }

    /**
     * The questions asked about a course or a lecture, newest first. A course is addressed as the
     * app does it: octal subject id, "8", octal session id, read as a decimal number.
     */
    private Reply discussion(Call call) {
        Data.User user = call.user();
        JsonArray rows = new JsonArray();
        for (JsonObject q : questions()) {
            if (q.get("relatedEntityType").getAsString().equalsIgnoreCase(call.arg(1))
                    && q.get("relatedEntityId").getAsLong() == call.longArg(2)) {
                rows.add(withTopAnswer(q, user));
            }
        }
        return Reply.json(rows);
    }

    private Reply myTopics(Call call) {
        Data.User user = call.user();
        JsonArray ids = new JsonArray();
        for (JsonElement row : data.table("topicFollows")) {
            if (row.getAsJsonObject().get("userId").getAsInt() == user.userId) {
                ids.add(row.getAsJsonObject().get("topicId"));
            }
        }
        return Reply.json(topicList(ids, user));
    }

    /** Topics by how many follow them and ask in them, most first. */
    private Reply trendingTopics(Call call) {
        Data.User user = call.user();
        List<JsonObject> topics = new ArrayList<>();
        for (JsonElement row : data.table("topics")) {
            topics.add(row.getAsJsonObject());
        }
        topics.sort((a, b) -> weight(b.get("topicId").getAsInt()) - weight(a.get("topicId").getAsInt()));
        JsonArray ids = new JsonArray();
        for (JsonObject topic : topics) {
            ids.add(topic.get("topicId"));
        }
        return Reply.json(topicList(ids, user));
    }

    private Reply searchTopics(Call call) {
        Data.User user = call.user();
        String q = call.arg(1).trim().toLowerCase(Locale.ROOT);
        JsonArray ids = new JsonArray();
        for (JsonElement row : data.table("topics")) {
            if (row.getAsJsonObject().get("topic").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                ids.add(row.getAsJsonObject().get("topicId"));
            }
        }
        return Reply.json(topicList(ids, user));
    }

    private Reply followTopic(Call call) {
        Data.User user = call.user();
        JsonObject in = call.json().getAsJsonObject();
        int topicId = in.get("relatedEntityId").getAsInt();
        if (data.row("topics", "topicId", topicId) == null) {
            throw new StubServer.Failure(404, "No such topic");
        }
        JsonObject row = follow(user.userId, topicId);
        if (in.get("follow").getAsInt() == 1 && row == null) {
            row = new JsonObject();
            row.addProperty("userId", user.userId);
            row.addProperty("topicId", topicId);
            data.table("topicFollows").add(row);
        } else if (in.get("follow").getAsInt() == 0 && row != null) {
            data.table("topicFollows").remove(row);
        }
        return Reply.json(topicJson(data.row("topics", "topicId", topicId), user));
    }

    private Reply topicInfo(Call call) {
        Data.User user = call.user();
        JsonObject topic = data.row("topics", "topicId", call.intArg(1));
        if (topic == null) {
            throw new StubServer.Failure(404, "No such topic");
        }
        return Reply.json(topicJson(topic, user));
    }

    /** The topic's questions newest first, by the scrollId tracker (the last id sent). */
    private Reply topicQuestions(Call call) {
        Data.User user = call.user();
        int topicId = call.intArg(1);
        List<JsonObject> questions = new ArrayList<>();
        for (JsonObject q : questions()) {
            for (JsonElement id : q.getAsJsonArray("topics")) {
                if (id.getAsInt() == topicId && visible(user.userId, q)) {
                    questions.add(q);
                }
            }
        }
        JsonObject page = paged(questions, call.query("scrollId"), user, false);
        return Reply.json(page);
    }

    // ---- search and digest

    private static final String[] TYPES = {"feed", "user", "subject", "timetable", "flipped", "slide",
            "bookmark", "note", "topic", "youtubereference"};

    /** Matches of each type (counts of all, results of the types the mask keeps), 10 a page. */
    private Reply search(Call call) {
        Data.User user = call.user();
        String q = call.arg(1).trim().toLowerCase(Locale.ROOT);
        String mask = call.arg(2);
        int page = call.intArg(3);
        List<JsonObject> results = new ArrayList<>();
        JsonArray categories = new JsonArray();
        for (int t = 0; t < TYPES.length; t++) {
            List<JsonObject> found = find(TYPES[t], q, user, call);
            JsonObject category = new JsonObject();
            category.addProperty("item", TYPES[t]);
            category.addProperty("n", found.size());
            categories.add(category);
            if (t < mask.length() && mask.charAt(t) == '1') {
                results.addAll(found);
            }
        }
        JsonArray pageResults = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(results.size(), page * PAGE); i++) {
            pageResults.add(results.get(i));
        }
        JsonObject search = new JsonObject();
        search.addProperty("searchId", data.nextId("searches", "searchId"));
        search.addProperty("userId", user.userId);
        search.addProperty("q", q);
        data.table("searches").add(search);
        JsonObject out = new JsonObject();
        out.addProperty("searchId", search.get("searchId").getAsInt());
        out.add("results", pageResults);
        out.add("categories", categories);
        return Reply.json(out);
    }

    private List<JsonObject> find(String type, String q, Data.User user, Call call) {
        List<JsonObject> found = new ArrayList<>();
        if (type.equals("feed")) {
            for (JsonObject question : questions()) {
                if (visible(user.userId, question) && has(q, question, "title")) {
                    found.add(result(type, withTopAnswer(question, user), question.get("postId").getAsInt()));
                }
            }
        } else if (type.equals("user")) {
            for (JsonElement row : data.table("users")) {
                JsonObject u = row.getAsJsonObject();
                if (has(q, u, "fullname") || has(q, u, "departmentName")) {
                    JsonObject result = result(type, new JsonObject(), u.get("userId").getAsInt());
                    result.addProperty("userId", u.get("userId").getAsInt());
                    result.addProperty("fullname", u.get("fullname").getAsString());
                    result.addProperty("userType", u.get("userType").getAsInt());
                    result.addProperty("departmentName", u.get("departmentName").getAsString());
                    result.addProperty("pic", noSlash(u.get("pic").getAsString()));
                    found.add(result);
                }
            }
        } else if (type.equals("subject")) {
            for (JsonElement row : data.table("courses")) {
                JsonObject c = row.getAsJsonObject();
                if (has(q, c, "subjectName") || has(q, c, "professorName")) {
                    JsonObject result = result(type, new JsonObject(), c.get("subjectId").getAsInt());
                    for (String field : new String[]{"subjectId", "sessionId", "subjectName", "department", "coverpic"}) {
                        result.add(field, c.get(field));
                    }
                    result.addProperty("subjectCode", "S" + c.get("subjectId").getAsInt());
                    found.add(result);
                }
            }
        } else if (type.equals("timetable") || type.equals("flipped")) {
            for (JsonElement row : data.table(type.equals("timetable") ? "lectures" : "flipped_lectures")) {
                JsonObject video = video(row.getAsJsonObject());
                if (has(q, video, "topic") || has(q, video, "professorName") || has(q, video, "subjectName")) {
                    found.add(result(type, video, video.get(type.equals("timetable") ? "ttid" : "fcid").getAsInt()));
                }
            }
        } else if (type.equals("slide")) {
            for (JsonElement row : data.table("videoSlides")) {
                JsonObject slide = row.getAsJsonObject();
                JsonObject video = video(videoRow(slide.get("videoId").getAsLong()));
                if (has(q, video, "topic")) {
                    JsonObject result = result(type, video, slide.get("videoId").getAsInt());
                    result.getAsJsonObject("source").addProperty("slidepath", "download1/embedded/slides/"
                            + slide.get("fileid").getAsString() + "/img_" + slide.get("embed_id").getAsInt() + ".png");
                    result.getAsJsonObject("source").add("position", slide.get("timepoint"));
                    found.add(result);
                }
            }
        } else if (type.equals("bookmark") || type.equals("note")) {
            for (JsonElement row : data.table("videoNotepad")) {
                JsonObject mark = row.getAsJsonObject();
                boolean shown = mark.get("kind").getAsString().equals(type)
                        && (mark.get("userId").getAsInt() == user.userId || mark.get("shared").getAsInt() == 1);
                if (shown && has(q, mark, "description")) {
                    JsonObject result = result(type, video(videoRow(mark.get("videoId").getAsLong())), mark.get("id").getAsInt());
                    result.getAsJsonObject("source").add(type.equals("bookmark") ? "title" : "text", mark.get("description"));
                    result.getAsJsonObject("source").add("position", mark.get("startPos"));
                    found.add(result);
                }
            }
        } else if (type.equals("topic")) {
            for (JsonElement row : data.table("topics")) {
                if (has(q, row.getAsJsonObject(), "topic")) {
                    found.add(result(type, topicJson(row.getAsJsonObject(), user), row.getAsJsonObject().get("topicId").getAsInt()));
                }
            }
        } else if (type.equals("youtubereference")) {
            for (JsonElement row : data.table("youtube_references")) {
                JsonObject reference = row.getAsJsonObject();
                if (has(q, reference, "title") || has(q, reference, "description")) {
                    JsonObject result = result(type, new JsonObject(), reference.get("id").getAsInt());
                    for (String field : new String[]{"title", "description", "videoId"}) {
                        result.getAsJsonObject("source").add(field, reference.get(field));
                    }
                    result.getAsJsonObject("source").addProperty("hqthumbnail", CoursesApi.youtubeThumbnail(call, reference.get("id").getAsInt()));
                    found.add(result);
                }
            }
        }
        return found;
    }

    /** A lecture or a flipped lecture as search results show it (a flipped one has ttid 0). */
    private JsonObject video(JsonObject row) {
        JsonObject course = course(row);
        JsonObject video = new JsonObject();
        video.addProperty("ttid", row.has("ttid") ? row.get("ttid").getAsInt() : 0);
        video.addProperty("fcid", row.has("fcid") ? row.get("fcid").getAsInt() : 0);
        for (String field : new String[]{"topic", "startTime", "actualDuration", "videoId"}) {
            video.add(field, row.get(field));
        }
        video.addProperty("subjectName", course.get("subjectName").getAsString());
        video.add("professorName", row.has("professorName") ? row.get("professorName") : course.get("professorName"));
        return video;
    }

    private JsonObject videoRow(long videoId) {
        JsonObject lecture = data.row("lectures", "videoId", videoId);
        return lecture != null ? lecture : data.row("flipped_lectures", "videoId", videoId);
    }

    private Reply searchClicked(Call call) {
        Data.User user = call.user();
        JsonObject click = call.json().getAsJsonObject().deepCopy();
        click.addProperty("userId", user.userId);
        data.table("searchClicks").add(click);
        return Reply.json(new JsonObject());
    }

    /** The user's courses' latest lectures and the newest questions the user may see. */
    private Reply digest(Call call) {
        Data.User user = call.user();
        JsonArray lectures = new JsonArray();
        for (JsonElement row : data.table("lectures")) {
            JsonObject l = row.getAsJsonObject();
            JsonObject course = course(l);
            if (course != null && subscribed(user.userId, l.get("subjectId").getAsInt())) {
                JsonObject lecture = new JsonObject();
                lecture.addProperty("subjectName", course.get("subjectName").getAsString());
                for (String field : new String[]{"professorName", "ttid", "topic", "videoId"}) {
                    lecture.add(field, l.get(field));
                }
                lecture.addProperty("fcid", 0);
                lectures.add(lecture);
            }
        }
        JsonArray questions = new JsonArray();
        for (JsonObject q : questions()) {
            if (visible(user.userId, q) && q.get("createdBy").getAsInt() != user.userId) {
                JsonObject question = new JsonObject();
                question.addProperty("id", q.get("postId").getAsInt());
                question.addProperty("question", q.get("title").getAsString());
                questions.add(question);
            }
        }
        JsonObject out = new JsonObject();
        out.add("lectures", lectures);
        out.add("questions", questions);
        return Reply.json(out);
    }

    // ---- profiles

    private Reply profile(Call call) {
        call.user();
        JsonObject u = user(call.intArg(1)).deepCopy();
        u.remove("password");
        u.remove("loginId");
        return Reply.json(u);
    }

    /** The user's own questions (not the anonymous ones), newest first, by the ?to= tracker. */
    private Reply userPosts(Call call) {
        Data.User viewer = call.user();
        int userId = user(call.intArg(1)).get("userId").getAsInt();
        List<JsonObject> questions = new ArrayList<>();
        for (JsonObject q : questions()) {
            if (q.get("createdBy").getAsInt() == userId && q.get("anonymous").getAsInt() == 0 && visible(viewer.userId, q)) {
                questions.add(q);
            }
        }
        return Reply.json(paged(questions, call.query("to"), viewer, true));
    }

    /**
     * Ranks today (last score) and yesterday (the one before) among the department, the
     * institute and everyone; the user's history and everyone's average by day.
     */
    private Reply karma(Call call) {
        Data.User user = call.user();
        JsonObject me = user(user.userId);
        JsonArray mine = scores(user.userId);
        JsonObject out = new JsonObject();
        int[] days = {0, 1};
        String[] when = {"Today", "Yesterday"};
        for (int d = 0; d < 2; d++) {
            int myScore = score(mine, days[d]);
            int department = 1, institute = 1, overall = 1;
            for (JsonElement row : data.table("users")) {
                JsonObject other = row.getAsJsonObject();
                if (score(scores(other.get("userId").getAsInt()), days[d]) > myScore) {
                    overall++;
                    if (other.get("instituteId").getAsInt() == me.get("instituteId").getAsInt()) {
                        institute++;
                        if (other.get("departmentName").getAsString().equals(me.get("departmentName").getAsString())) {
                            department++;
                        }
                    }
                }
            }
            out.addProperty("departmentRank" + when[d], department);
            out.addProperty("instituteRank" + when[d], institute);
            out.addProperty("OverallRank" + when[d], overall);
        }
        JsonArray history = new JsonArray();
        JsonArray average = new JsonArray();
        for (int i = 0; i < mine.size(); i++) {
            JsonObject score = new JsonObject();
            score.addProperty("score", mine.get(i).getAsInt());
            history.add(score);
            int sum = 0, n = 0;
            for (JsonElement row : data.table("karma")) {
                JsonArray theirs = row.getAsJsonObject().getAsJsonArray("scores");
                if (i < theirs.size()) {
                    sum += theirs.get(i).getAsInt();
                    n++;
                }
            }
            JsonObject avg = new JsonObject();
            avg.addProperty("score", n == 0 ? 0 : sum / n);
            average.add(avg);
        }
        out.add("history", history);
        out.add("average", average);
        return Reply.json(out);
    }

    /** A multipart body with a profilePic part; the picture is kept and served at a new address. */
    private Reply uploadPic(Call call) {
        Data.User user = call.user();
        String contentType = call.header("Content-Type");
        String body = new String(call.bytes(), StandardCharsets.ISO_8859_1);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !body.contains("name=\"profilePic\"")) {
            throw new StubServer.Failure(400, "Send the picture as the multipart part profilePic");
        }
        JsonObject pic = new JsonObject();
        pic.addProperty("picId", data.nextId("profilePics", "picId"));
        pic.addProperty("userId", user.userId);
        String url = "/download1/images/users/" + user.userId + "_" + pic.get("picId").getAsInt() + ".jpg";
        pic.addProperty("url", url);
        pic.addProperty("jpeg", Base64.getEncoder().encodeToString(OfflineApi.Multipart.parse(contentType, call.bytes()).file));
        data.table("profilePics").add(pic);
        user(user.userId).addProperty("pic", url);
        JsonObject out = new JsonObject();
        out.addProperty("profilePicUrl", url);
        return Reply.json(out);
    }

    private Reply deletePic(Call call) {
        Data.User user = call.user();
        user(user.userId).addProperty("pic", DEFAULT_PIC);
        return Reply.json(new JsonObject());
    }

    /** Followers (who follow the user) or following (whom the user follows). */
    private Reply follows(Call call, String matchField, String otherField) {
        call.user();
        int userId = user(call.intArg(1)).get("userId").getAsInt();
        JsonArray out = new JsonArray();
        for (JsonElement row : data.table("userFollows")) {
            JsonObject follow = row.getAsJsonObject();
            if (follow.get(matchField).getAsInt() == userId) {
                JsonObject u = user(follow.get(otherField).getAsInt());
                JsonObject follower = new JsonObject();
                follower.addProperty("userId", u.get("userId").getAsInt());
                follower.addProperty("fullname", u.get("fullname").getAsString());
                follower.addProperty("departmentName", u.get("departmentName").getAsString());
                follower.addProperty("pic", noSlash(u.get("pic").getAsString()));
                JsonArray karma = new JsonArray();
                JsonObject points = new JsonObject();
                points.addProperty("points", u.getAsJsonObject("karma").get("total").getAsInt());
                karma.add(points);
                follower.add("karma", karma);
                out.add(follower);
            }
        }
        return Reply.json(out);
    }

    // ---- shapes

    /**
     * Questions (and for the feed lectures) newest first, PAGE at a time after the tracker: the
     * sort key of the last row sent.
     */
    private JsonObject paged(List<JsonObject> posts, String tracker, Data.User user, boolean feedRows) {
        posts.sort(Comparator.comparing(QuestionsApi::key).reversed());
        JsonArray rows = new JsonArray();
        String after = tracker == null ? "" : tracker;
        String last = after;
        for (JsonObject post : posts) {
            if (rows.size() == PAGE) {
                break;
            }
            if (!after.isEmpty() && key(post).compareTo(after) >= 0) {
                continue;
            }
            if (!feedRows) {
                rows.add(withTopAnswer(post, user));
            } else if (post.has("postId")) {
                rows.add(feedRow(Integer.toString(post.get("postId").getAsInt(), 8) + QUESTION_FEED_SUFFIX,
                        "disco_question", "question", withTopAnswer(post, user)));
            } else {
                JsonObject lecture = new JsonObject();
                for (String field : new String[]{"topic", "professorName", "ttid", "videoId"}) {
                    lecture.add(field, post.get(field));
                }
                lecture.addProperty("type", 0);
                lecture.addProperty("fcid", 0);
                rows.add(feedRow("v" + post.get("videoId").getAsLong(), "lecture", "lecture", lecture));
            }
            last = key(post);
        }
        JsonObject out = new JsonObject();
        out.addProperty("tracker", last);
        out.add("data", rows);
        return out;
    }

    private static JsonObject feedRow(String id, String feedType, String name, JsonObject content) {
        JsonObject body = new JsonObject();
        body.add(name, content);
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("feedType", feedType);
        row.add("body", body);
        return row;
    }

    /** A question and its top answer ({} when it has none), as the lists of questions show them. */
    private JsonObject withTopAnswer(JsonObject q, Data.User user) {
        JsonObject pair = new JsonObject();
        pair.add("question", questionJson(q, user));
        List<JsonObject> answers = answers(q.get("postId").getAsInt());
        pair.add("topanswer", answers.isEmpty() ? new JsonObject() : answerJson(top(answers), user, true));
        return pair;
    }

    /** Newest first sorts on this: a question's time asked, a lecture's end, then the id. */
    private static String key(JsonObject row) {
        return row.has("postId") ? row.get("createdTime").getAsString() + "|" + String.format("%09d", row.get("postId").getAsInt())
                : row.get("endTime").getAsString() + "|v" + String.format("%09d", row.get("videoId").getAsLong());
    }

    private JsonObject questionJson(JsonObject q, Data.User user) {
        int id = q.get("postId").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("title", q.get("title").getAsString());
        out.addProperty("body", q.get("body").getAsString());
        out.addProperty("anonymous", q.get("anonymous").getAsInt());
        out.addProperty("views", q.get("views").getAsInt());
        out.addProperty("nAnswers", answers(id).size());
        out.addProperty("userVote", userVote(id, user));
        out.add("votes", votes(id));
        out.add("topics", topicList(q.getAsJsonArray("topics"), null));
        out.addProperty("relatedEntityType", q.get("relatedEntityType").getAsString());
        out.addProperty("relatedEntityId", q.get("relatedEntityId").getAsLong());
        out.addProperty("createdTime", q.get("createdTime").getAsString());
        JsonObject l = data.row("lectures", "ttid", q.get("relatedEntityId").getAsLong());
        if (l == null) {
            l = data.row("lectures", "videoId", q.get("relatedEntityId").getAsLong());
        }
        if (q.get("relatedEntityType").getAsString().equals("tt") && l != null) {
            JsonObject lecture = new JsonObject();
            for (String field : new String[]{"seqNo", "topic", "professorName", "ttid", "videoId"}) {
                lecture.add(field, l.get(field));
            }
            lecture.addProperty("subjectName", course(l).get("subjectName").getAsString());
            lecture.addProperty("fcid", 0);
            JsonObject related = new JsonObject();
            related.add("lecture", lecture);
            out.add("relatedInfo", related);
        }
        if (q.get("anonymous").getAsInt() == 0) {
            out.add("createdBy", createdBy(q.get("createdBy").getAsInt(), false));
        }
        out.addProperty("isCreator", q.get("createdBy").getAsInt() == user.userId ? 1 : 0);
        out.add("comments", comments(id));
        return out;
    }

    /** A feed's top answer has its author's pic as "/path", a thread's as "path". */
    private JsonObject answerJson(JsonObject a, Data.User user, boolean slashPic) {
        int id = a.get("postId").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("body", a.get("body").getAsString());
        out.addProperty("html", a.get("body").getAsString());
        out.addProperty("anonymous", a.get("anonymous").getAsInt());
        out.addProperty("userVote", userVote(id, user));
        out.add("votes", votes(id));
        out.addProperty("isCreator", a.get("createdBy").getAsInt() == user.userId ? 1 : 0);
        out.addProperty("createdTime", a.get("createdTime").getAsString());
        out.add("comments", comments(id));
        if (a.get("anonymous").getAsInt() == 0) {
            out.add("createdBy", createdBy(a.get("createdBy").getAsInt(), slashPic));
        }
        return out;
    }

    private JsonObject createdBy(int userId, boolean slashPic) {
        JsonObject u = user(userId);
        JsonObject out = new JsonObject();
        out.addProperty("userId", userId);
        out.addProperty("userType", u.get("userType").getAsInt());
        out.addProperty("fullname", u.get("fullname").getAsString());
        out.addProperty("departmentName", u.get("departmentName").getAsString());
        out.addProperty("pic", slashPic ? u.get("pic").getAsString() : noSlash(u.get("pic").getAsString()));
        return out;
    }

    private JsonArray comments(int postId) {
        JsonArray out = new JsonArray();
        for (JsonElement row : data.table("comments")) {
            JsonObject c = row.getAsJsonObject();
            if (c.get("postId").getAsInt() == postId) {
                JsonObject comment = new JsonObject();
                comment.addProperty("id", c.get("commentId").getAsInt());
                comment.addProperty("comment", c.get("comment").getAsString());
                comment.addProperty("createdTime", c.get("createdTime").getAsString());
                comment.add("createdBy", createdBy(c.get("createdBy").getAsInt(), false));
                out.add(comment);
            }
        }
        return out;
    }

    private JsonObject votes(int postId) {
        JsonObject up = new JsonObject();
        up.addProperty("count", count(postId, 1));
        JsonObject down = new JsonObject();
        down.addProperty("count", count(postId, -1));
        JsonObject out = new JsonObject();
        out.add("upvotes", up);
        out.add("downvotes", down);
        return out;
    }

    private int count(int postId, int vote) {
        int n = 0;
        for (JsonElement row : data.table("votes")) {
            JsonObject v = row.getAsJsonObject();
            if (v.get("postId").getAsInt() == postId && v.get("vote").getAsInt() == vote) {
                n++;
            }
        }
        return n;
    }

    private int userVote(int postId, Data.User user) {
        for (JsonElement row : data.table("votes")) {
            JsonObject v = row.getAsJsonObject();
            if (v.get("postId").getAsInt() == postId && v.get("userId").getAsInt() == user.userId) {
                return v.get("vote").getAsInt();
            }
        }
        return 0;
    }

    private JsonArray topicList(JsonArray ids, Data.User user) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject topic = data.row("topics", "topicId", id.getAsInt());
            if (topic != null) {
                out.add(user == null ? topicShort(topic) : topicJson(topic, user));
            }
        }
        return out;
    }

    private static JsonObject topicShort(JsonObject topic) {
        JsonObject out = new JsonObject();
        out.add("topicId", topic.get("topicId"));
        out.add("topic", topic.get("topic"));
        return out;
    }

    private JsonObject topicJson(JsonObject topic, Data.User user) {
        int topicId = topic.get("topicId").getAsInt();
        JsonObject out = topicShort(topic);
        out.addProperty("followers", followers(topicId));
        out.addProperty("userFollow", follow(user.userId, topicId) != null);
        return out;
    }

    private int followers(int topicId) {
        int n = 0;
        for (JsonElement row : data.table("topicFollows")) {
            if (row.getAsJsonObject().get("topicId").getAsInt() == topicId) {
                n++;
            }
        }
        return n;
    }

    private int weight(int topicId) {
        int n = followers(topicId);
        for (JsonObject q : questions()) {
            for (JsonElement id : q.getAsJsonArray("topics")) {
                if (id.getAsInt() == topicId) {
                    n++;
                }
            }
        }
        return n;
    }

    private JsonObject follow(int userId, int topicId) {
        for (JsonElement row : data.table("topicFollows")) {
            JsonObject f = row.getAsJsonObject();
            if (f.get("userId").getAsInt() == userId && f.get("topicId").getAsInt() == topicId) {
                return f;
            }
        }
        return null;
    }

    private JsonObject topicNamed(String name) {
        for (JsonElement row : data.table("topics")) {
            if (row.getAsJsonObject().get("topic").getAsString().equalsIgnoreCase(name.trim())) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- data

    /** Questions not taken down, newest first. */
    private List<JsonObject> questions() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement row : data.table("posts")) {
            JsonObject p = row.getAsJsonObject();
            if (p.get("type").getAsString().equals("question") && !p.has("reportedBy")) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparing(QuestionsApi::key).reversed());
        return out;
    }

    /** A question's answers not taken down, oldest first. */
    private List<JsonObject> answers(int questionId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement row : data.table("posts")) {
            JsonObject p = row.getAsJsonObject();
            if (p.get("type").getAsString().equals("answer") && !p.has("reportedBy")
                    && p.get("questionId").getAsInt() == questionId) {
                out.add(p);
            }
        }
        out.sort((a, b) -> a.get("postId").getAsInt() - b.get("postId").getAsInt());
        return out;
    }

    /** The answer with the most votes up less down (the oldest of equals). */
    private JsonObject top(List<JsonObject> answers) {
        JsonObject best = answers.get(0);
        for (JsonObject a : answers) {
            int id = a.get("postId").getAsInt(), bestId = best.get("postId").getAsInt();
            if (count(id, 1) - count(id, -1) > count(bestId, 1) - count(bestId, -1)) {
                best = a;
            }
        }
        return best;
    }

    private JsonObject live(int postId) {
        JsonObject post = data.row("posts", "postId", postId);
        if (post == null || post.has("reportedBy")) {
            throw new StubServer.Failure(404, "No such post");
        }
        return post;
    }

    private JsonObject question(int postId) {
        JsonObject post = live(postId);
        if (!post.get("type").getAsString().equals("question")) {
            throw new StubServer.Failure(404, "No such question");
        }
        return post;
    }

    private JsonObject user(int userId) {
        JsonObject user = data.row("users", "userId", userId);
        if (user == null) {
            throw new StubServer.Failure(404, "No such user");
        }
        return user;
    }

    private JsonObject course(JsonObject lecture) {
        for (JsonElement row : data.table("courses")) {
            JsonObject c = row.getAsJsonObject();
            if (c.get("subjectId").getAsInt() == lecture.get("subjectId").getAsInt()
                    && c.get("sessionId").getAsInt() == lecture.get("sessionId").getAsInt()) {
                return c;
            }
        }
        return null;
    }

    private boolean subscribed(int userId, int subjectId) {
        for (JsonElement row : data.table("subscriptions")) {
            JsonObject s = row.getAsJsonObject();
            if (s.get("userId").getAsInt() == userId && s.get("subjectId").getAsInt() == subjectId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A public question shows to everyone, a private one to its asker and to those subscribed to
     * the course it is about. A course question's relatedEntityId is the discussion's encoding: the
     * subject id in octal, "8", the session id in octal, read as a decimal number; a lecture
     * question's is the lecture's timetable id.
     */
    private boolean visible(int userId, JsonObject question) {
        if (question.get("private").getAsInt() == 0 || question.get("createdBy").getAsInt() == userId) {
            return true;
        }
        String type = question.get("relatedEntityType").getAsString();
        long id = question.get("relatedEntityId").getAsLong();
        if (type.equals("tt")) {
            JsonObject lecture = data.row("lectures", "ttid", id);
            return lecture != null && subscribed(userId, lecture.get("subjectId").getAsInt());
        }
        String encoded = String.valueOf(id);
        int split = encoded.indexOf('8');
        return type.equals("subject") && split > 0 && subscribed(userId, Integer.parseInt(encoded.substring(0, split), 8));
    }

    private JsonArray scores(int userId) {
        JsonObject row = data.row("karma", "userId", userId);
        return row == null ? new JsonArray() : row.getAsJsonArray("scores");
    }

    /** The score daysAgo before the last one, 0 when there is none. */
    private static int score(JsonArray scores, int daysAgo) {
        int i = scores.size() - 1 - daysAgo;
        return i < 0 ? 0 : scores.get(i).getAsInt();
    }

    /** A field of the JSON body or of the form, or the fallback. */
    private static String field(Call call, String name, String fallback) {
        if (call.json() != null) {
            JsonObject in = call.json().getAsJsonObject();
            return in.has(name) ? in.get(name).getAsString() : fallback;
        }
        return call.form(name) != null ? call.form(name) : fallback;
    }

    /** A search result of the type; its source holds what the app reports back when it is tapped. */
    private static JsonObject result(String type, JsonObject result, int id) {
        result.addProperty("type", type);
        JsonObject source = new JsonObject();
        source.addProperty("id", id);
        result.add("source", source);
        return result;
    }

    private static boolean has(String q, JsonObject row, String field) {
        return row.has(field) && row.get(field).getAsString().toLowerCase(Locale.ROOT).contains(q);
    }

    private static String noSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
