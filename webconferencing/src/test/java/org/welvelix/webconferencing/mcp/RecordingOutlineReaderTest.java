/*
 * Checks how RecordingOutlineReader turns a recording document's transcription into an outline.
 * Chapter JSON from DocumentFileService becomes chapters with a whole-second start and a clock
 * label. Segment JSON, together with a label-to-person map resolved through IdentityManager,
 * becomes speaker names. Both services are Mockito mocks handed to a fresh reader before each
 * test, so each test stubs only the calls it needs. The tests also pin that a failure in one part
 * keeps the other, and that having no speaker labels gives the shared EMPTY outline.
 */
package org.welvelix.webconferencing.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.webconferencing.mcp.model.RecordingChapterModel;
import org.welvelix.webconferencing.mcp.model.RecordingOutlineModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

/**
 * Builds the read of a transcription "by moment" : the published moments, and the people
 * who spoke, in plain words.
 */
@ExtendWith(MockitoExtension.class)
class RecordingOutlineReaderTest {

  private static final String DOC    = "doc1";

  /**
   * Every stub matches this id exactly, so the reader has to pass the caller's id unchanged to
   * each service call.
   */
  private static final long   USER   = 7L;

  /** Transcript segments with speaker labels, one of them without a speaker. */
  private static final String SEGMENTS =
                                       """
                                       [{"start":0.0,"end":4.2,"text":"Hello","speaker":"2"},
                                        {"start":4.2,"end":9.0,"text":"Hi","speaker":"1"},
                                        {"start":9.0,"end":12.0,"text":"Welcome","speaker":"3"},
                                        {"start":12.0,"end":15.0,"text":"Thanks","speaker":"2"},
                                        {"start":15.0,"end":18.0,"text":"Hum"},
                                        {"start":18.0,"end":20.0,"text":"Yes","speaker":"4"}]
                                       """;

  @Mock
  private DocumentFileService documentFileService;

  @Mock
  private IdentityManager     identityManager;

  private RecordingOutlineReader reader;

  @BeforeEach
  void setUp() {
    // A new reader per test keeps one test's stubbing out of the next.
    reader = new RecordingOutlineReader(documentFileService, identityManager);
  }

  @Test
  void theChaptersAreReadWithTheirMoment() throws Exception {
    // Only the first three entries should survive. A negative start, a start given as a string, a
    // missing start and a blank title each drop their entry, and the summary field is not carried
    // over.
    when(documentFileService.getTranscriptionChapters(DOC, USER)).thenReturn("""
        [{"start":0,"title":"Welcome","summary":"s"},
         {"start":1380.6,"title":" Pricing "},
         {"start":3723,"title":"Wrap-up"},
         {"start":-1,"title":"Negative"},
         {"start":"10","title":"Not a number"},
         {"title":"No start"},
         {"start":50,"title":"  "}]
        """);

    RecordingOutlineModel outline = reader.readOutline(DOC, USER);

    // Starts are cut to whole seconds and shown as mm:ss below an hour and h:mm:ss from an hour
    // on. For example, 1380.6 becomes 1380 s, which is 23 min 0 s, so "23:00", and 3723 is 1 h 2
    // min 3 s, so "1:02:03". The titles come back trimmed.
    assertEquals(List.of(new RecordingChapterModel(0, "00:00", "Welcome"),
                         new RecordingChapterModel(1380, "23:00", "Pricing"),
                         new RecordingChapterModel(3723, "1:02:03", "Wrap-up")),
                 outline.chapters());
  }

  @Test
  void theSpeakersAreNamedInTheOrderTheyFirstSpeak() throws Exception {
    // Labels first speak in the order 2, 1, 3, 4, and the segment with no speaker field adds no
    // one.
    when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn(SEGMENTS);
    // Labels map to an identity id, a plain name, a value that is no id, and an identity
    // that is deleted : the last two fall back to the speaker label.
    when(documentFileService.getTranscriptionSpeakers(DOC, USER))
                                                                 .thenReturn(Map.of("1",
                                                                                    "11",
                                                                                    "2",
                                                                                    "name:Alice",
                                                                                    "3",
                                                                                    "not-an-id",
                                                                                    "4",
                                                                                    "12"));
    // Label 1 maps to identity 11, whose profile full name is the text the reader should show.
    Identity john = new Identity("11");
    Profile profile = new Profile(john);
    profile.setProperty(Profile.FULL_NAME, "John Smith");
    john.setProfile(profile);
    when(identityManager.getIdentity(11L)).thenReturn(john);
    // A mocked identity that reports itself deleted: the reader must show the label fallback
    // instead of a name.
    Identity gone = mock(Identity.class);
    when(gone.isDeleted()).thenReturn(true);
    when(identityManager.getIdentity(12L)).thenReturn(gone);

    // The "name:" prefix is stripped to give a plain name. A value that is no number and a deleted
    // identity both become "Speaker" plus the label.
    assertEquals(List.of("Alice", "John Smith", "Speaker 3", "Speaker 4"),
                 reader.readOutline(DOC, USER).speakers());
  }

  @Test
  void aPersonNamedTwiceIsListedOnce() throws Exception {
    when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn(SEGMENTS);
    // Two labels map to the same name, so the list is deduplicated by resolved name rather than by
    // label. The order 2, 1, 3, 4 gives that name twice, then Speaker 3 and Speaker 4, which
    // leaves three entries.
    when(documentFileService.getTranscriptionSpeakers(DOC, USER)).thenReturn(Map.of("1",
                                                                                    "name:Alice",
                                                                                    "2",
                                                                                    "name:Alice"));

    assertEquals(List.of("Alice", "Speaker 3", "Speaker 4"),
                 reader.readOutline(DOC, USER).speakers());
  }

  @Test
  void aTranscriptWithoutSpeakersListsNone() throws Exception {
    // The segment carries no speaker field, and the chapters stub is left unset.
    when(documentFileService.getTranscriptionSegments(DOC, USER))
                                                                 .thenReturn("[{\"start\":0,\"end\":2,\"text\":\"Hi\"}]");

    // With no chapters and no labels the reader returns the shared EMPTY instance. It never asks
    // for the speaker map, because there is no label to resolve.
    assertSame(RecordingOutlineModel.EMPTY, reader.readOutline(DOC, USER));
    verify(documentFileService, never()).getTranscriptionSpeakers(anyString(), anyLong());
  }

  @Test
  void aFailureOnOnePartKeepsTheOther() throws Exception {
    // A checked exception on the chapters must be absorbed without losing the speakers.
    when(documentFileService.getTranscriptionChapters(DOC, USER)).thenThrow(new IllegalAccessException("denied"));
    when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn(SEGMENTS);
    when(documentFileService.getTranscriptionSpeakers(DOC, USER)).thenReturn(Map.of());

    // An empty speaker map makes every label fall back to "Speaker N", still in first-speaking
    // order.
    assertEquals(List.of("Speaker 2", "Speaker 1", "Speaker 3", "Speaker 4"),
                 reader.readOutline(DOC, USER).speakers());

    // The other way around, and a JSON that is not JSON, leaves nothing worse than empty.
    when(documentFileService.getTranscriptionChapters("doc2", USER))
                                                                    .thenReturn("[{\"start\":0,\"title\":\"Welcome\"}]");
    // Unparsable segments give an empty speaker list while the single chapter is kept.
    when(documentFileService.getTranscriptionSegments("doc2", USER)).thenReturn("not json");

    RecordingOutlineModel chaptersOnly = reader.readOutline("doc2", USER);

    assertEquals(1, chaptersOnly.chapters().size());
    assertTrue(chaptersOnly.speakers().isEmpty());

    // Broken chapter JSON together with an unchecked exception from the segments still yields
    // EMPTY, so runtime exceptions are absorbed too.
    when(documentFileService.getTranscriptionChapters("doc3", USER)).thenReturn("{");
    when(documentFileService.getTranscriptionSegments("doc3", USER)).thenThrow(new UnsupportedOperationException());

    assertSame(RecordingOutlineModel.EMPTY, reader.readOutline("doc3", USER));
  }

  @Test
  void theIdentityIsTheListingUsers() {
    // Any other user name hits no stub, and the mock then returns null.
    when(identityManager.getOrCreateUserIdentity("john")).thenReturn(new Identity("42"));

    assertEquals(42L, reader.getIdentityId("john"));
    // The id comes from parsing the identity's string id, and 0 stands for no identity found.
    assertEquals(0L, reader.getIdentityId("nobody"));
  }

  @Test
  void theReaderExistsOnlyWithDocuments() {
    // The condition names the documents service class as a string in name(), with value() left
    // empty. The reader is therefore only registered when that class is on the classpath.
    ConditionalOnClass condition = RecordingOutlineReader.class.getAnnotation(ConditionalOnClass.class);

    assertArrayEquals(new String[] { DocumentFileService.class.getName() }, condition.name());
    assertEquals(0, condition.value().length);
  }

}
