/*
 * Writes call metadata onto recording file nodes in the JCR repository and reads it back, both to
 * list the recordings of a call and to tell which call a file came from. stamp sets the
 * exo:callRecording mixin and its properties on a node without saving the session. findRecordings
 * merges a SQL query over stamped files with a name-pattern scan of the space or user recordings
 * folder, drops trashed nodes, sorts newest first and caps the list. Viewer reads go through
 * readAs, which makes the viewer's ConversationState current while a session is open, while
 * findCallId uses a system session. The only state is the injected services and the zone used to
 * read the session start encoded in file names.
 */
package org.welvelix.webconferencing.storage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.utils.ISO8601;
import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.webconferencing.CallInfo;
import org.welvelix.webconferencing.UploadFileInfo;
import org.welvelix.webconferencing.model.RecordingCall;
import org.welvelix.webconferencing.model.RecordingInfo;

/**
 * Stamps the file of a call recording with the call it was made from, with the {@code exo:callRecording}
 * mixin properties below, and finds the recordings of a call, both the stamped files (see
 * {@link #buildRecordingsQuery(String, Date, Date)}) and the files named after the call in its recordings
 * folder.
 */
public class CallRecordingStorage {

  /**
   * Mixin node type marking a recorded document as the file of a call recording.
   */
  public static final String EXO_CALL_RECORDING = "exo:callRecording";

  /**
   * Property holding the identifier of the recorded call.
   */
  public static final String EXO_CALL_ID = "exo:callId";

  /**
   * Property holding the type of the conferencing provider of the recorded call.
   */
  public static final String EXO_CALL_PROVIDER = "exo:callProvider";

  /**
   * Property holding the type of the owner of the recorded call.
   */
  public static final String EXO_CALL_OWNER_TYPE = "exo:callOwnerType";

  /**
   * Property holding the identifier of the owner of the recorded call.
   */
  public static final String EXO_CALL_OWNER_ID = "exo:callOwnerId";

  /**
   * Property holding the title of the recorded call.
   */
  public static final String EXO_CALL_TITLE = "exo:callTitle";

  /**
   * Property holding the start date of the recorded call.
   */
  public static final String EXO_CALL_START_DATE = "exo:callStartDate";

  /**
   * Property holding the date the recording was saved.
   */
  public static final String EXO_RECORDED_DATE = "exo:recordedDate";

  /**
   * Property holding the duration of the recording, in seconds.
   */
  public static final String EXO_CALL_DURATION = "exo:callDuration";

  /**
   * Folder receiving the recordings, relative to the Documents folder of a space or to the private folder of
   * a user.
   */
  public static final String RECORDINGS_FOLDER = "recordings";

  /**
   * Maximum number of recordings listed for a call across both sources.
   */
  public static final int MAX_RECORDINGS = 100;

  /**
   * Separates the call title from the save date in a recording title.
   */
  public static final String TITLE_SEPARATOR = " \u2013 ";

  /**
   * Display title property: stamp overwrites it with the call title and save date, and
   * toRecordingInfo falls back to the node name when it is absent.
   */
  private static final String EXO_TITLE = "exo:title";

  /**
   * Mixin marking a node moved to the trash.
   */
  private static final String EXO_RESTORE_LOCATION = "exo:restoreLocation";

  /**
   * Node type of an ECMS link to another node.
   */
  private static final String EXO_SYMLINK = "exo:symlink";

  /**
   * resolveFile returns only nodes of this type, so folders or other node kinds named like a
   * recording are dropped.
   */
  private static final String NT_FILE = "nt:file";

  /**
   * Child node holding the file data, MIME type and last modification date read by
   * toRecordingInfo.
   */
  private static final String JCR_CONTENT = "jcr:content";

  private static final String JCR_DATA = "jcr:data";

  private static final String JCR_MIME_TYPE = "jcr:mimeType";

  /**
   * Used as the recording date of a file that carries no exo:recordedDate, both for sorting and
   * for the date bounds.
   */
  private static final String JCR_LAST_MODIFIED = "jcr:lastModified";

  /**
   * Aliases passed to NodeHierarchyCreator.getJcrPath to reach the groups root and the private
   * folder under a user node.
   */
  private static final String CMS_GROUPS_PATH = "groupsPath";

  private static final String USER_PRIVATE_PATH = "userPrivate";

  /**
   * Joins the space group id to the recordings folder name when the space folder path is built.
   */
  private static final String SPACE_DOCUMENTS = "/Documents/";

  /**
   * Call ids safe to use in a node name pattern; a call id outside of it is not looked up by name.
   */
  private static final java.util.regex.Pattern NAME_PATTERN_SAFE_ID = java.util.regex.Pattern.compile("[\\w.@-]+");

  /**
   * Format of the save date appended to the call title in a recording title.
   */
  private static final java.time.format.DateTimeFormatter TITLE_DATE_FORMAT =
                                                                             java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

  /**
   * Recording file name suffix, the session start date and time before the file extension (see
   * {@link #recordingStart}).
   */
  private static final java.util.regex.Pattern FILE_NAME_START =
                                                               java.util.regex.Pattern.compile("_(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2})\\.[^.]+$");

  /**
   * Parses the digits captured by FILE_NAME_START; its dash-separated layout lines up with the
   * regex group field by field.
   */
  private static final java.time.format.DateTimeFormatter FILE_NAME_START_FORMAT =
                                                                                  java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

  /**
   * Orders recordings newest first, a recording whose date is unknown at the end.
   */
  private static final java.util.Comparator<RecordingInfo> NEWEST_FIRST =
                                                                        java.util.Comparator.comparing(RecordingInfo::getRecordedDate,
                                                                                                       java.util.Comparator.nullsLast(java.util.Comparator.reverseOrder()));

  private static final Log LOG = ExoLogger.getLogger(CallRecordingStorage.class);

  private final RepositoryService repositoryService;

  private final NodeHierarchyCreator nodeCreator;

  private final LinkManager linkManager;

  /**
   * Time zone holding the session start encoded in recording file names.
   */
  private final ZoneId recorderZone;

  /**
   * Creates the storage access to the recording files.
   *
   * @param repositoryService JCR repository service
   * @param nodeCreator resolver of the user and group folders
   * @param linkManager resolver of the targets of ECMS links
   * @param recorderZone time zone holding the session start encoded in the recording file names,
   *          {@code UTC} if {@code null}
   */
  public CallRecordingStorage(RepositoryService repositoryService,
                              NodeHierarchyCreator nodeCreator,
                              LinkManager linkManager,
                              ZoneId recorderZone) {
    this.repositoryService = repositoryService;
    this.nodeCreator = nodeCreator;
    this.linkManager = linkManager;
    // A null zone defaults to UTC, so recordingStart always receives a zone.
    this.recorderZone = recorderZone == null ? ZoneOffset.UTC : recorderZone;
  }

  /**
   * Finds the identifier of the call a recording file was stamped with.
   *
   * @param documentId the file UUID
   * @return the call identifier, or {@code null} if the file is not found or is not a stamped recording
   * @throws RepositoryException if the repository is not accessible
   */
  public String findCallId(String documentId) throws RepositoryException {
    // A system provider opens a session not bound to the current user, so the call id is found
    // whatever the caller may read. The provider is closed in finally on every outcome.
    SessionProvider sessionProvider = SessionProvider.createSystemProvider();
    try {
      ManageableRepository repository = repositoryService.getCurrentRepository();
      Session session =
                      sessionProvider.getSession(repository.getConfiguration().getDefaultWorkspaceName(),
                                                 repository);
      // A UUID matching no node raises ItemNotFoundException, turned into null below. A node
      // without the mixin or without the id property also gives null.
      Node node = session.getNodeByUUID(documentId);
      return node.isNodeType(EXO_CALL_RECORDING) && node.hasProperty(EXO_CALL_ID)
                                                                                  ? node.getProperty(EXO_CALL_ID).getString()
                                                                                  : null;
    } catch (ItemNotFoundException e) {
      return null;
    } finally {
      sessionProvider.close();
    }
  }

  /**
   * Builds the query listing the stamped recordings of a given call, newest first, bounded by the recording
   * date.
   *
   * @param callId the call identifier
   * @param from recording date lower bound, inclusive, or {@code null} to leave it open
   * @param to recording date upper bound, inclusive, or {@code null} to leave it open
   * @return the SQL query statement
   */
  public static String buildRecordingsQuery(String callId, Date from, Date to) {
    // Single quotes in the call id are doubled so it stays one SQL string literal: a'b becomes
    // 'a''b'.
    StringBuilder statement = new StringBuilder("SELECT * FROM ").append(EXO_CALL_RECORDING)
                                                                 .append(" WHERE ")
                                                                 .append(EXO_CALL_ID)
                                                                 .append(" = '")
                                                                 .append(StringUtils.replace(callId, "'", "''"))
                                                                 .append("'");
    if (from != null) {
      // Bounds are formatted in UTC as ISO 8601 and compared as TIMESTAMP literals, both
      // inclusive. A null bound adds no clause.
      statement.append(" AND ").append(EXO_RECORDED_DATE).append(" >= TIMESTAMP '").append(format(from)).append("'");
    }
    if (to != null) {
      statement.append(" AND ").append(EXO_RECORDED_DATE).append(" <= TIMESTAMP '").append(format(to)).append("'");
    }
    // Rows come back newest first; findRecordings sorts again anyway after merging in the folder
    // scan.
    return statement.append(" ORDER BY ").append(EXO_RECORDED_DATE).append(" DESC").toString();
  }

  /**
   * Tells whether a document name is the one of a recording file of a call: the call id, an underscore and a
   * timestamp, then an optional file extension.
   *
   * @param fileName document name
   * @param callId the call identifier
   * @return {@code true} if the name is the one of a recording file of the call
   */
  public static boolean isRecordingFileOf(String fileName, String callId) {
    // A blank name or id is never a match.
    if (StringUtils.isBlank(fileName) || StringUtils.isBlank(callId)) {
      return false;
    }
    String baseName = fileName;
    // Only a dot after the first character marks an extension, so a name like .mp4 keeps its whole
    // text as its base name.
    int extension = baseName.lastIndexOf('.');
    if (extension > 0) {
      baseName = baseName.substring(0, extension);
    }
    int timestamp = baseName.lastIndexOf('_');
    // The id must equal everything before the last underscore, and that underscore may not be the
    // first character; what follows it is not checked. For call_1_x.webm with id call_1, the base
    // is call_1_x and the last underscore is at index 6. The prefix is call_1, a match; id call
    // fails because the prefix is call_1.
    return timestamp > 0 && baseName.substring(0, timestamp).equals(callId);
  }

  /**
   * Names a recording after the title of its call and the date it was saved, in the server time zone.
   *
   * @param callTitle the title of the recorded call
   * @param recordedDate the date the recording was saved
   * @return the title of the recording, or {@code null} if the call carries no title or no date is given
   */
  public static String recordingTitle(String callTitle, Calendar recordedDate) {
    // With no call title, stamp sets no exo:title, so the file keeps whatever title it already
    // had.
    if (StringUtils.isBlank(callTitle) || recordedDate == null) {
      return null;
    }
    // The save date is shown in the JVM default zone as yyyy-MM-dd HH:mm, so the same instant
    // gives a different title on a server in another zone.
    String date = recordedDate.toInstant().atZone(ZoneId.systemDefault()).format(TITLE_DATE_FORMAT);
    return callTitle.trim() + TITLE_SEPARATOR + date;
  }

  /**
   * Stamps a recording file with its recorded call, the {@code exo:callRecording} mixin properties above.
   *
   * @param fileNode recording file node
   * @param callId the call identifier
   * @param call the recorded call, or {@code null} when only the bare identifier is known
   * @param uploadInfo the saved file request, for the owner details when the call carries none
   * @param recordedDate the date the recording was saved
   * @param durationSeconds duration of the recording, or {@code null} if unknown
   * @return {@code true} if the recording was stamped with its call, {@code false} if it will be saved without
   *         it
   */
  public boolean stamp(Node fileNode,
                       String callId,
                       CallInfo call,
                       UploadFileInfo uploadInfo,
                       Calendar recordedDate,
                       Long durationSeconds) {
    try {
      // The mixin goes on first because it defines the exo:call properties set next. Any
      // RepositoryException from here to the title sends control to the catch and a false result.
      fileNode.addMixin(EXO_CALL_RECORDING);
      fileNode.setProperty(EXO_CALL_ID, callId);
      if (call != null && StringUtils.isNotBlank(call.getProviderType())) {
        fileNode.setProperty(EXO_CALL_PROVIDER, call.getProviderType());
      }
      // When the call or its owner is missing, both owner fields come from the upload request;
      // when the call has an owner, both come from it, never a mix. Blank values are skipped
      // rather than written.
      String ownerType = call == null || call.getOwner() == null ? uploadInfo.getType() : call.getOwner().getType();
      String ownerId = call == null || call.getOwner() == null ? uploadInfo.getIdentity() : call.getOwner().getId();
      if (StringUtils.isNotBlank(ownerType)) {
        fileNode.setProperty(EXO_CALL_OWNER_TYPE, ownerType);
      }
      if (StringUtils.isNotBlank(ownerId)) {
        fileNode.setProperty(EXO_CALL_OWNER_ID, ownerId);
      }
      // Kept in a local because the recording's display title is built from it further down.
      String callTitle = call == null ? null : call.getTitle();
      if (StringUtils.isNotBlank(callTitle)) {
        fileNode.setProperty(EXO_CALL_TITLE, callTitle);
      }
      if (call != null && call.getStartDate() != null) {
        fileNode.setProperty(EXO_CALL_START_DATE, toCalendar(call.getStartDate()));
      }
      // Written as given; recordingTitle below reuses the same Calendar, so the title always shows
      // this instant.
      fileNode.setProperty(EXO_RECORDED_DATE, recordedDate);
      String title = recordingTitle(callTitle, recordedDate);
      if (title != null) {
        fileNode.setProperty(EXO_TITLE, title);
      }
    } catch (RepositoryException e) {
      // Properties set before the failure stay on the node. Nothing is saved or rolled back here,
      // and the duration is not attempted.
      LOG.warn("Cannot stamp the recording of call {} with its call, it is saved without it", callId, e);
      return false;
    }
    // Runs after the main stamp and outside its try, so a failure on the duration alone still
    // returns true.
    stampDuration(fileNode, callId, durationSeconds);
    return true;
  }

  /**
   * Completes the stamp of a recording with its duration, if known. A failure here leaves the rest of the
   * stamp in place.
   *
   * @param fileNode recording file node
   * @param callId the call identifier
   * @param durationSeconds duration of the recording, or {@code null} if unknown
   */
  private void stampDuration(Node fileNode, String callId, Long durationSeconds) {
    // An unknown duration leaves any existing exo:callDuration untouched.
    if (durationSeconds == null) {
      return;
    }
    try {
      // Stored as a JCR long, which toRecordingInfo reads back with getLong.
      fileNode.setProperty(EXO_CALL_DURATION, durationSeconds.longValue());
    } catch (RepositoryException e) {
      LOG.warn("Cannot store the duration of the recording of call {}, it is saved without it", callId, e);
    }
  }

  /**
   * Finds the recordings of a call, newest first, read through a session of the viewer: the files stamped
   * with the call, then the unstamped files named after the call in its recordings folder. The result is
   * limited to {@value #MAX_RECORDINGS}.
   *
   * @param viewer the user browsing the recordings
   * @param callId the call identifier
   * @param spaceGroupId group id of the space holding the recordings folder, or {@code null} for the private
   *          folder of the viewer
   * @param from recording date lower bound, inclusive, or {@code null} to leave it open
   * @param to recording date upper bound, inclusive, or {@code null} to leave it open
   * @return the recordings found, recording date descending
   * @throws RepositoryException if the repository is not accessible
   */
  public List<RecordingInfo> findRecordings(Identity viewer, String callId, String spaceGroupId, Date from, Date to) throws RepositoryException {
    // The query and the folder scan both run in the viewer's session, so that viewer's access
    // rights decide which nodes come back.
    return readAs(viewer, (sessionProvider, session) -> findRecordings(sessionProvider, session,
                                                                       viewer.getUserId(), callId,
                                                                       spaceGroupId, from, to));
  }

  /**
   * Finds the recorded call a recording file was stamped with, read through a session of the viewer.
   *
   * @param viewer the user viewing the file
   * @param documentId the file identifier
   * @return the recorded call, or {@code null} if the file is not a stamped recording or the viewer may not
   *         read it
   * @throws RepositoryException if the repository is not accessible
   */
  public RecordingCall findRecordingCall(Identity viewer, String documentId) throws RepositoryException {
    // A file that is missing, unreadable, trashed or unstamped yields null rather than an error.
    return readAs(viewer, (sessionProvider, session) -> findRecordingCall(session, documentId));
  }

  /**
   * Resolves the recorded call of a recording file, or of the file a link points to, in a given session.
   */
  RecordingCall findRecordingCall(Session session, String documentId) throws RepositoryException {
    Node file;
    try {
      // getNodeByIdentifier needs the eXo session type. The node may be a link, which is resolved
      // to its target file.
      file = resolveFile(((ExtendedSession) session).getNodeByIdentifier(documentId));
    } catch (ItemNotFoundException | AccessDeniedException e) {
      LOG.debug("File {} is gone or not readable", documentId, e);
      return null;
    }
    // Trash and stamp are checked on the resolved file, so a live link to a trashed or unstamped
    // file also yields null.
    if (file == null || isInTrash(file) || !file.isNodeType(EXO_CALL_RECORDING) || !file.hasProperty(EXO_CALL_ID)) {
      return null;
    }
    // The recorded date here is only the stored exo:recordedDate; unlike toRecordingInfo, there is
    // no fallback to the last modification date.
    return new RecordingCall(file.getProperty(EXO_CALL_ID).getString(),
                             stringProperty(file, EXO_CALL_PROVIDER),
                             stringProperty(file, EXO_CALL_OWNER_TYPE),
                             // The session start is read from the file name
                             recordingStart(file.getName(), recorderZone),
                             file.hasProperty(EXO_RECORDED_DATE)
                                                                 ? file.getProperty(EXO_RECORDED_DATE).getDate().getTime()
                                                                 : null);
  }

  /**
   * Runs a read on a repository session of a viewer, restoring the current conversation state afterwards.
   */
  private <T> T readAs(Identity viewer, ViewerSessionRead<T> read) throws RepositoryException {
    // The previous state, possibly null, is kept to be restored in finally.
    ConversationState previousState = ConversationState.getCurrent();
    ConversationState viewerState = new ConversationState(viewer);
    // The viewer's subject is attached and the state made current before the session is opened, so
    // code calling ConversationState.getCurrent during the read sees the viewer.
    viewerState.setAttribute("subject", viewer.getSubject());
    SessionProvider sessionProvider = new SessionProvider(viewerState);
    ConversationState.setCurrent(viewerState);
    try {
      ManageableRepository repository = repositoryService.getCurrentRepository();
      Session session =
                      sessionProvider.getSession(repository.getConfiguration().getDefaultWorkspaceName(),
                                                 repository);
      // The read receives the provider as well, because the private folder lookup needs it to
      // reach the user node.
      return read.read(sessionProvider, session);
    } finally {
      // The provider is closed before the previous state is restored, and both run even when the
      // read throws.
      sessionProvider.close();
      ConversationState.setCurrent(previousState);
    }
  }

  private static String stringProperty(Node node, String name) throws RepositoryException {
    // Checks first, since getProperty on an absent property throws PathNotFoundException instead
    // of returning null.
    return node.hasProperty(name) ? node.getProperty(name).getString() : null;
  }

  /**
   * Finds the recordings of a call in a given session.
   */
  List<RecordingInfo> findRecordings(SessionProvider sessionProvider, Session session,
                                             String userId, String callId, String spaceGroupId,
                                             Date from, Date to) throws RepositoryException {
    // Stamped recordings come first, already bounded by date and capped by the query limit when
    // the implementation supports one.
    List<RecordingInfo> recordings = queryRecordings(session, callId, from, to);
    // Folder files are added with no count limit; any stamped file is skipped there, so the folder
    // never adds a stamped file twice.
    recordings.addAll(listRecordingsByName(sessionProvider, session, userId, callId, spaceGroupId, from, to));
    // Both sources are sorted together, with dateless entries last.
    recordings.sort(NEWEST_FIRST);
    // The cap applies to the merged list: 80 stamped and 50 folder files give 130 entries, and the
    // newest 100 are kept. The sublist is copied into a new list.
    return recordings.size() > MAX_RECORDINGS ? new ArrayList<>(recordings.subList(0, MAX_RECORDINGS)) : recordings;
  }

  /**
   * Lists the files stamped as holding a recording of a call.
   */
  private List<RecordingInfo> queryRecordings(Session session, String callId, Date from, Date to) throws RepositoryException {
    Query query = session.getWorkspace()
                         .getQueryManager()
                         .createQuery(buildRecordingsQuery(callId, from, to), Query.SQL);
    // The limit can only be set on the eXo query implementation; with any other implementation,
    // every match is read.
    if (query instanceof QueryImpl queryImpl) {
      queryImpl.setLimit(MAX_RECORDINGS);
    }
    List<RecordingInfo> recordings = new ArrayList<>();
    NodeIterator nodes = query.execute().getNodes();
    while (nodes.hasNext()) {
      Node node = nodes.nextNode();
      // Trashed nodes are dropped after the limit is applied, so a capped page that holds trashed
      // nodes returns fewer than MAX_RECORDINGS entries.
      if (!isInTrash(node)) {
        recordings.add(toRecordingInfo(node));
      }
    }
    return recordings;
  }

  /**
   * Lists the unstamped files named after a call in its recordings folder.
   */
  private List<RecordingInfo> listRecordingsByName(SessionProvider sessionProvider, Session session,
                                                   String userId, String callId, String spaceGroupId,
                                                   Date from, Date to) throws RepositoryException {
    // The call id is used in a node name pattern, so only plain ids are looked up
    if (!NAME_PATTERN_SAFE_ID.matcher(callId).matches()) {
      // An id holding, for example, a space or a star gives no folder results, while the query
      // part of findRecordings still runs.
      return new ArrayList<>();
    }
    Node folder = getRecordingsFolder(sessionProvider, session, userId, spaceGroupId);
    // A missing or unreadable folder gives an empty list rather than an error.
    if (folder == null) {
      return new ArrayList<>();
    }
    List<RecordingInfo> recordings = new ArrayList<>();
    // The name pattern is a JCR glob, so it also matches names that isRecordingFileOf then
    // rejects. For id call1, call1_x_y.mp4 matches the glob, but its last underscore leaves
    // call1_x as the prefix.
    NodeIterator children = folder.getNodes(callId + "_*");
    while (children.hasNext()) {
      Node child = children.nextNode();
      if (!isRecordingFileOf(child.getName(), callId)) {
        continue;
      }
      // Links in the folder are followed, so a recording linked into the folder is listed as its
      // target file.
      Node file = resolveFile(child);
      // Stamped files are already found by the query
      if (file == null || file.isNodeType(EXO_CALL_RECORDING) || isInTrash(file)) {
        continue;
      }
      RecordingInfo recording = toRecordingInfo(file);
      // Unlike the query, the date bounds are checked here in memory.
      if (isInRange(recording.getRecordedDate(), from, to)) {
        recordings.add(recording);
      }
    }
    return recordings;
  }

  /**
   * Gets the recordings folder in a given session: the one in the Documents folder of the space group when
   * given, the one in the private folder of the user otherwise.
   */
  private Node getRecordingsFolder(SessionProvider sessionProvider, Session session,
                                   String userId, String spaceGroupId) throws RepositoryException {
    try {
      if (spaceGroupId != null) {
        // For space group /spaces/team, this is the groups root path followed by
        // /spaces/team/Documents/recordings.
        String path = nodeCreator.getJcrPath(CMS_GROUPS_PATH) + spaceGroupId + SPACE_DOCUMENTS + RECORDINGS_FOLDER;
        return (Node) session.getItem(path);
      }
      // The user node is looked up through the same provider, so from readAs it is read as the
      // viewer.
      Node userNode = nodeCreator.getUserNode(sessionProvider, userId);
      return userNode.getNode(nodeCreator.getJcrPath(USER_PRIVATE_PATH)).getNode(RECORDINGS_FOLDER);
    } catch (PathNotFoundException | AccessDeniedException e) {
      // No such folder or not readable in this session
      LOG.debug("No readable recordings folder for user {} and space group {}", userId, spaceGroupId, e);
      return null;
    } catch (RepositoryException e) {
      // Other repository errors pass through unchanged. This clause must stay after its subclasses
      // and before the generic one, which wraps any other exception, checked or not.
      throw e;
    } catch (Exception e) {
      throw new RepositoryException("Cannot read the private folder of user " + userId, e);
    }
  }

  /**
   * Resolves a node, the file itself or a link to it, to its file, or {@code null} if it is no file or the
   * link target is gone or not readable.
   */
  private Node resolveFile(Node child) throws RepositoryException {
    Node file = child;
    // Only link nodes are followed. The returned target is not followed any further and must
    // itself be an nt:file.
    if (child.isNodeType(EXO_SYMLINK)) {
      try {
        file = linkManager.getTarget(child);
      } catch (ItemNotFoundException | AccessDeniedException e) {
        LOG.debug("The target of recording link {} is gone or not readable", child.getName(), e);
        return null;
      }
    }
    // Folders, non-file targets and null targets all give null.
    return file != null && file.isNodeType(NT_FILE) ? file : null;
  }

  /**
   * Builds the recording metadata out of its file node: its identifier, title, dates, size, MIME type and
   * duration.
   */
  private RecordingInfo toRecordingInfo(Node file) throws RepositoryException {
    // The stamped display title wins over the node name.
    String title = file.hasProperty(EXO_TITLE) ? file.getProperty(EXO_TITLE).getString() : file.getName();
    Date recordedDate = null;
    Long durationSeconds = file.hasProperty(EXO_CALL_DURATION)
                                                               ? file.getProperty(EXO_CALL_DURATION).getLong()
                                                               : null;
    // The size stays -1 when the content has no data property; the MIME type stays null when
    // absent.
    long size = -1L;
    String mimeType = null;
    Node content = file.hasNode(JCR_CONTENT) ? file.getNode(JCR_CONTENT) : null;
    // Recording date: the stamped date first, then the content's last modification date, otherwise
    // null, which sorts last and fails any date bound.
    if (file.hasProperty(EXO_RECORDED_DATE)) {
      recordedDate = file.getProperty(EXO_RECORDED_DATE).getDate().getTime();
    } else if (content != null && content.hasProperty(JCR_LAST_MODIFIED)) {
      recordedDate = content.getProperty(JCR_LAST_MODIFIED).getDate().getTime();
    }
    if (content != null) {
      if (content.hasProperty(JCR_DATA)) {
        size = content.getProperty(JCR_DATA).getLength();
      }
      if (content.hasProperty(JCR_MIME_TYPE)) {
        mimeType = content.getProperty(JCR_MIME_TYPE).getString();
      }
    }
    // The identifier is read through the eXo node type. The session start comes from the file
    // name, not from exo:callStartDate.
    return new RecordingInfo(((ExtendedNode) file).getIdentifier(), title, recordedDate,
                             recordingStart(file.getName(), recorderZone), size,
                             mimeType, durationSeconds);
  }

  /**
   * Reads, in the given zone, the session start encoded in the file name of a recording.
   *
   * @param fileName file name
   * @param zone time zone holding the session start
   * @return the session start, or {@code null} if the name carries no readable one
   */
  static Date recordingStart(String fileName, ZoneId zone) {
    // A name ending in _YYYY-MM-DD-hh-mm-ss.mp4 yields that local time read in the given zone. A
    // name with no extension or another timestamp layout does not match and gives null.
    Matcher matcher = fileName == null ? null : FILE_NAME_START.matcher(fileName);
    if (matcher != null && matcher.find()) {
      try {
        return Date.from(LocalDateTime.parse(matcher.group(1), FILE_NAME_START_FORMAT)
                                      .atZone(zone)
                                      .toInstant());
      } catch (java.time.format.DateTimeParseException e) {
        // The regex only checks digit counts, so a value such as month 13 matches but fails
        // parsing and falls through to null.
        LOG.debug("The recording file name {} carries no readable start", fileName, e);
      }
    }
    return null;
  }

  /**
   * @return {@code true} if the node was moved to the trash
   */
  private static boolean isInTrash(Node node) throws RepositoryException {
    // Trashed nodes are recognised only by this mixin, not by their path.
    return node.isNodeType(EXO_RESTORE_LOCATION);
  }

  private static boolean isInRange(Date date, Date from, Date to) {
    if (date == null) {
      // An undated file passes only when both bounds are open; with from set and no date, it is
      // excluded.
      return from == null && to == null;
    }
    // Both bounds are inclusive: a date equal to from or to is kept.
    return (from == null || !date.before(from)) && (to == null || !date.after(to));
  }

  private static String format(Date date) {
    // UTC keeps the query bounds independent of the server zone.
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.UTC));
    calendar.setTime(date);
    return ISO8601.format(calendar);
  }

  private static Calendar toCalendar(Date date) {
    // Uses the JVM default zone; the stored instant is the same whatever the zone.
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    return calendar;
  }

}
